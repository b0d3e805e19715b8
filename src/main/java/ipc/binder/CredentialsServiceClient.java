/*
 * Service client for a remote credentials interface. It stores Options carrying a fresh session
 * id, sends them as the request extras, and wraps the bound binder in a CredentialsServiceProxy.
 */
package ipc.binder;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ApiClient;
import authapi.CredentialsApi;
import client.ClientSettings;
import client.ServiceClient;

public final class CredentialsServiceClient extends ServiceClient {
  private final CredentialsApi.Options options;

  public CredentialsServiceClient(Context context, Looper looper, ClientSettings settings, CredentialsApi.Options options, ApiClient.ConnectedCallback connectionCallbacks, ApiClient.FailureListener connectionFailedListener) {
    super(context, looper, 68, settings, connectionCallbacks, connectionFailedListener);
    if (options == null) {
      // Null options fall back to the DEFAULT set before copying.
      options = CredentialsApi.Options.DEFAULT;
    }
    CredentialsApi.Options.Builder builder = new CredentialsApi.Options.Builder(options);
    // Each client instance builds its Options with a new random session id from TokenGenerator.
    builder.setSessionId(TokenGenerator.generateToken());
    this.options = new CredentialsApi.Options(builder);
  }

  @Override
  protected final IInterface createServiceInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface local = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    // A same-process binder already holding a CredentialsServiceProxy is reused; others get a new
    // proxy, and a null binder gives null.
    return (local instanceof CredentialsServiceProxy) ? (CredentialsServiceProxy) local : new CredentialsServiceProxy(binder);
  }

  @Override
  protected final String getServiceDescriptor() {
    return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
  }

  @Override
  protected final String getStartServiceAction() {
    return "com.google.android.gms.auth.api.credentials.service.START";
  }

  @Override
  public final int getMinApkVersion() {
    return 12800000;
  }

  @Override
  protected final Bundle getServiceRequestExtras() {
    // Options are turned into a Bundle on each request.
    return this.options.toBundle();
  }
}
