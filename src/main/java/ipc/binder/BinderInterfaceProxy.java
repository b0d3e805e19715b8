/*
 * Base for binder proxies that send descriptor-stamped request parcels and wait for replies.
 */
package ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderInterfaceProxy implements IInterface {
  private final IBinder binder;
  private final String descriptor;

  protected BinderInterfaceProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  protected final Parcel obtainParcel() {
    Parcel data = Parcel.obtain();
    // Written first so the stub's enforceInterface accepts the call.
    data.writeInterfaceToken(this.descriptor);
    return data;
  }

  @Override
  public final IBinder asBinder() {
    return this.binder;
  }

  protected final void transact(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      // Flag 0 waits for the reply; readException rethrows any remote exception.
      this.binder.transact(code, data, reply, 0);
      reply.readException();
    } finally {
      // The request parcel is recycled here, so callers must not touch it after transact.
      data.recycle();
      reply.recycle();
    }
  }
}
