/*
 * Binder interface for two remote marker calls, hashCodeRemote and equalsRemote. Stub.asInterface
 * returns a local implementation when the binder lives in this process and otherwise wraps it in
 * Proxy, which writes the interface token and any argument, makes a blocking transaction with code
 * 17 or 16, checks the reply for an exception and then reads one int.
 */
package com.google.android.gms.maps.model.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IMarkerDelegate extends IInterface
{
  /**
   * Both methods are answered by the remote side, so each call crosses the binder and may throw
   * RemoteException.
   */
  public abstract int hashCodeRemote()
    throws RemoteException;

  public abstract boolean equalsRemote(IMarkerDelegate paramDelegate)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IMarkerDelegate
  {
    /**
     * A null binder gives null. A binder in this process returns its local object; otherwise the
     * proxy is used.
     */
    public static IMarkerDelegate asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      // The descriptor must equal the token both proxy methods write.
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
      if ((localIInterface != null) && ((localIInterface instanceof IMarkerDelegate)))
        return (IMarkerDelegate)localIInterface;
      return new Proxy(paramIBinder);
    }

    private static class Proxy
      implements IMarkerDelegate
    {
      /**
       * The binder all transactions go to; asBinder hands it back.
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
       * Code 17 carries only the interface token, and the reply is a single int.
       */
      public int hashCodeRemote()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.google.android.gms.maps.model.internal.IMarkerDelegate");
          this.a.transact(17, localParcel1, localParcel2, 0);
          // readException comes before readInt, so a remote failure is rethrown instead of being
          // read as a hash.
          localParcel2.readException();
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          // Recycled in reverse order of obtaining on every path, including a throw.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public boolean equalsRemote(IMarkerDelegate paramDelegate)
        throws RemoteException
      {
        // The same parcel handling as hashCodeRemote.
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.google.android.gms.maps.model.internal.IMarkerDelegate");
          // A null delegate is written as a null binder, so the remote side must accept null.
          localParcel1.writeStrongBinder(paramDelegate != null ? paramDelegate.asBinder() : null);
          // Code 16. The remote side must read the binder in the order written above.
          this.a.transact(16, localParcel1, localParcel2, 0);
          localParcel2.readException();
          int i = localParcel2.readInt();
          boolean bool = false;
          // Any nonzero reply int means true.
          if (i != 0)
            bool = true;
          return bool;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}
