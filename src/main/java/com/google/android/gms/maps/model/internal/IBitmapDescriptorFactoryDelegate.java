/*
 * Binder interface for one remote call, fromResource, that takes an int and returns an
 * IObjectWrapper. Stub.asInterface picks between a local object and Proxy, and Proxy marshals the
 * call: interface token, then the int, transaction 1, then the exception status and a binder read
 * from the reply.
 */
package com.google.android.gms.maps.model.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract interface IBitmapDescriptorFactoryDelegate extends IInterface
{
  public abstract IObjectWrapper fromResource(int paramInt)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IBitmapDescriptorFactoryDelegate
  {
    /**
     * A null binder gives null. A binder in this process returns its local object directly;
     * otherwise calls go through the proxy.
     */
    public static IBitmapDescriptorFactoryDelegate asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      // The descriptor string must equal the token the proxy writes.
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
      if ((localIInterface != null) && ((localIInterface instanceof IBitmapDescriptorFactoryDelegate)))
        return (IBitmapDescriptorFactoryDelegate)localIInterface;
      return new Proxy(paramIBinder);
    }

    private static class Proxy
      implements IBitmapDescriptorFactoryDelegate
    {
      /**
       * The remote binder every call is sent to; asBinder returns it.
       */
      private IBinder a;

      Proxy(IBinder paramIBinder)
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
      public IObjectWrapper fromResource(int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
          localParcel1.writeInt(paramInt);
          // Flags 0 make this a blocking two-way call that waits for the reply.
          this.a.transact(1, localParcel1, localParcel2, 0);
          // Rethrows an exception from the remote side before any reply data is read.
          localParcel2.readException();
          // The reply holds one strong binder, wrapped through IObjectWrapper.Stub.asInterface.
          IObjectWrapper localIObjectWrapper = IObjectWrapper.Stub.asInterface(localParcel2.readStrongBinder());
          return localIObjectWrapper;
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
