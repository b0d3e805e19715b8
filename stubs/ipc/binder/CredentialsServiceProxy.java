package ipc.binder;

import android.os.IBinder;

/**
 * Stand-in for the Play-services proxy over the ICredentialsService binder (sign-in services are not rebuilt);
 * it adds no calls beyond asBinder.
 */
public final class CredentialsServiceProxy extends BinderInterfaceProxy {
  CredentialsServiceProxy(IBinder binder) {
    super(binder, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
  }
}
