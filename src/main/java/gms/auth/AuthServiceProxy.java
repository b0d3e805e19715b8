/*
 * Proxy that binds a binder to the auth service descriptor string.
 */
package gms.auth;

import android.os.IBinder;

public final class AuthServiceProxy extends InterfaceProxy {
  AuthServiceProxy(IBinder binder) {
    super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
  }
}
