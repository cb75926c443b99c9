package com.google.android.gms.maps.model.e;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import lib.remote.binder.common.wrapper.RemoteObject;

public abstract interface a_2 extends IInterface
{
  public abstract RemoteObject d(int paramInt)
    throws RemoteException;

  public static abstract class a_3 extends Binder
    implements a_2
  {
    /**
     * A null binder gives null. A binder in this process returns its local object directly;
     * otherwise calls go through the proxy.
     */
    public static a_2 a(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      if ((localIInterface != null) && ((localIInterface instanceof a_2)))
        return (a_2)localIInterface;
      return new a_4(paramIBinder);
    }

    private static class a_4
      implements a_2
    {
      private IBinder a;

      a_4(IBinder paramIBinder)
      {
        this.a = paramIBinder;
      }

      public IBinder asBinder()
      {
        return this.a;
      }

      /**
       * Sends code 1 with the int argument after the interface token, so the remote side must read
       * them in that order.
       */
      public RemoteObject d(int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
          localParcel1.writeInt(paramInt);
          this.a.transact(1, localParcel1, localParcel2, 0);
          // Rethrows an exception from the remote side before any reply data is read.
          localParcel2.readException();
          RemoteObject localRemoteObject = RemoteObject.Stub.asInterface(localParcel2.readStrongBinder());
          return localRemoteObject;
        }
        finally
        {
          // Both parcels are recycled on every path, including when the call throws.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}
