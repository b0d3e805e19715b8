/*
 * Service client for a remote auth interface. It names the service descriptor and start action,
 * wraps the bound IBinder in an AuthServiceProxy, and supplies request extras, a version floor and
 * a sign-in rule to the ServiceClient base.
 */
package gms.auth;

import authapi.AuthApis;
import authapi.AuthProxyOptions;

import client.ClientSettings;
import client.ServiceClient;

import listeners.ConnectionCallback;
import listeners.ConnectionFailureHandler;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

public final class AuthServiceClient extends ServiceClient {
  private final Bundle extras;

  public AuthServiceClient(Context context, Looper looper, ClientSettings settings, AuthProxyOptions proxyOptions, ConnectionCallback connectionCallbacks, ConnectionFailureHandler connectionFailedListener) {
    super(context, looper, 16, settings, connectionCallbacks, connectionFailedListener);
    // One empty Bundle is created here, and the same instance is returned for every request.
    this.extras = new Bundle();
  }

  @Override
  protected final IInterface createServiceInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface local = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
    // A same-process binder already holding an AuthServiceProxy is reused; any other binder gets a
    // new proxy, and a null binder yields null.
    return local instanceof AuthServiceProxy ? (AuthServiceProxy) local : new AuthServiceProxy(binder);
  }

  @Override
  protected final String getServiceDescriptor() {
    return "com.google.android.gms.auth.api.internal.IAuthService";
  }

  @Override
  protected final String getStartServiceAction() {
    return "com.google.android.gms.auth.service.START";
  }

  @Override
  public final boolean usesClientTelemetry() {
    return true;
  }

  @Override
  public final int getMinApkVersion() {
    return 12451000;
  }

  @Override
  protected final Bundle getServiceRequestExtras() {
    return this.extras;
  }

  @Override
  public final boolean requiresSignIn() {
    ClientSettings settings = getClientSettings();
    // Sign-in is required only when an account name is set and at least one scope applies to
    // AUTH_PROXY; if either is missing, the result is false.
    return !TextUtils.isEmpty(settings.getAccountName()) && !settings.getApplicableScopes(AuthApis.AUTH_PROXY).isEmpty();
  }
}
