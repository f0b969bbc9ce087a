/*
 * Service side of the same binder interface. The constructor registers the object under the
 * descriptor string. onTransact checks the caller's interface token for ordinary codes and then
 * hands every call to dispatchTransaction.
 */
package com.kochava.base.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseStub extends Binder implements IInterface {
   @Override
   public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes above the last user transaction go to the system handler first
      if (code > 16777215) {
         // A system code the base Binder handles ends here; one it does not handle falls through
         // to dispatchTransaction without a token check.
         if (super.onTransact(code, data, reply, flags)) {
            return true;
         }
      } else {
         // Throws SecurityException when the caller's interface token differs from this
         // descriptor.
         data.enforceInterface(this.getInterfaceDescriptor());
      }

      return this.dispatchTransaction(code, data, reply);
   }
   protected boolean dispatchTransaction(int code, Parcel data, Parcel reply) throws RemoteException {
      throw null;
   }
   protected BaseStub() {
      // Registers this object so queryLocalInterface with this descriptor returns it directly,
      // without a transaction.
      this.attachInterface(this, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
   }
   @Override
   public final IBinder asBinder() {
      return this;
   }
}
