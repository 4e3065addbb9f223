package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A helper base class for stubs in remoted interfaces.
 */
public class zab implements IInterface {
  /** Proxied remote object. */
  private final IBinder zaa;

  /** The interface descriptor. */
  private final String zab;

  protected zab(IBinder binder, String descriptor) {
    this.zaa = binder;
    this.zab = descriptor;
  }

  /** Returns the {@link IBinder} instance that can be passed to the remote process. */
  @Override
  public IBinder asBinder() {
    return zaa;
  }

  /**
   * Creates and returns a new {@link Parcel} for a request. The descriptor of the remote interface
   * is written to the returned parcel.
   */
  protected final Parcel zaa() {
    Parcel parcel = Parcel.obtain();
    // The descriptor is written first so the remote stub can check it before it reads any
    // arguments.
    parcel.writeInterfaceToken(zab);
    return parcel;
  }

  /**
   * Transacts to remote service. The call is not oneway. Any exception written to the reply
   * parcel is rethrown.
   */
  protected final void zab(int transaction, Parcel request)
      throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      // Flags 0 makes the call synchronous, so the reply is filled in before transact returns.
      zaa.transact(transaction, request, reply, 0);
      // Read the exception if there is any. The remote stub should write the exception to
      // the reply parcel.
      reply.readException();
    } finally {
      // Recycle parcels regardless of success.
      request.recycle();
      // Both parcels are recycled even when the call throws, so callers must not touch the request
      // after this method.
      reply.recycle();
    }
  }
}
