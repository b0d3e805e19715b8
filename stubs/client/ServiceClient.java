package client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ApiClient;
import listeners.ConnectionCallback;
import listeners.ConnectionFailureHandler;

/**
 * Stand-in for the Play-services base client of a bound Google service (sign-in services are not rebuilt).
 * It only holds what the library's clients read and offers the methods they override; it never binds a service.
 */
public abstract class ServiceClient {
  private final ClientSettings settings;

  /**
   * Only settings is kept; context, looper, service id and both listeners are dropped, whereas the
   * Play-services base client uses them to bind and to report connection events.
   */
  protected ServiceClient(Context context, Looper looper, int serviceId, ClientSettings settings, ConnectionCallback connectionCallbacks, ConnectionFailureHandler connectionFailedListener) {
    this.settings = settings;
  }

  protected ServiceClient(Context context, Looper looper, int serviceId, ClientSettings settings, ApiClient.ConnectedCallback connectionCallbacks, ApiClient.FailureListener connectionFailedListener) {
    this.settings = settings;
  }

  protected abstract IInterface createServiceInterface(IBinder binder);

  protected abstract String getServiceDescriptor();

  protected abstract String getStartServiceAction();

  public boolean usesClientTelemetry() {
    return false;
  }

  public int getMinApkVersion() {
    return 0;
  }

  protected Bundle getServiceRequestExtras() {
    return new Bundle();
  }

  public boolean requiresSignIn() {
    return false;
  }

  public final ClientSettings getClientSettings() {
    return this.settings;
  }
}
