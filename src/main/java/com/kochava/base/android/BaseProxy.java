/*
 * Client side of a binder call. A caller gets a request parcel with the interface token already
 * written, adds its arguments, sends it with transactAndReadException and reads results from the
 * returned reply. Both parcels come from the pool: the send recycles the request, and the reply
 * belongs to the caller afterward.
 */
package com.kochava.base.android;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
   private final String descriptor;
   private final IBinder remote;
   // Obtains a request parcel that carries the interface token
   protected final Parcel obtainAndWriteInterfaceToken() {
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken(this.descriptor);
      return data;
   }

   // Sends the request as transaction 1 and returns the reply; the request parcel is always recycled
   protected final Parcel transactAndReadException(Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         // Flags 0 make this a two-way call that blocks until the remote side has filled the
         // reply.
         this.remote.transact(1, data, reply, 0);
         // Rethrows any exception the remote side wrote into the reply before the caller reads
         // results.
         reply.readException();
      } catch (RuntimeException e) {
         // The reply is recycled here only on failure; on success the caller owns it and must
         // recycle it.
         reply.recycle();
         throw e;
      } finally {
         data.recycle();
      }

      return reply;
   }
   /**
    * The token written by obtainAndWriteInterfaceToken() must match the descriptor the service enforces.
    */
   protected BaseProxy(IBinder binder) {
      this.remote = binder;
      this.descriptor = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
   }
   @Override
   public final IBinder asBinder() {
      return this.remote;
   }
}
