/*
 * Base for service-side binders that check the caller's interface token and pass each call to
 * handleTransaction.
 */
package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {
  protected BinderStub(String descriptor) {
    // Registering itself lets queryLocalInterface return this object to same-process callers.
    this.attachInterface(this, descriptor);
  }

  protected abstract boolean handleTransaction(int code, Parcel data, Parcel reply, int flags);

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    boolean handled = false;
    // codes above 0xFFFFFF are offered to the framework first
    if (code > IBinder.LAST_CALL_TRANSACTION) {
      handled = super.onTransact(code, data, reply, flags);
    }
    else {
      // Throws when the parcel's interface token differs from this stub's descriptor.
      data.enforceInterface(this.getInterfaceDescriptor());
    }
    // Framework codes not handled by super still reach handleTransaction.
    return handled || this.handleTransaction(code, data, reply, flags);
  }
}
