/*
 * Base for IInterface proxies that keep the remote binder and its descriptor; asBinder returns
 * that binder.
 */
package gms.auth;

import android.os.IBinder;
import android.os.IInterface;

public abstract class InterfaceProxy implements IInterface {
  private final IBinder binder;
  private final String descriptor;

  protected InterfaceProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }
}
