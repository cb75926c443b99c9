// Stand-in for the remote-binder object wrapper that Play services' binder interfaces pass around
// (an IInterface over any object, sent across a Binder). Stub.asInterface gives the local object for a
// binder of this process, else a proxy holding the remote binder.
package lib.remote.binder.common.wrapper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface RemoteObject extends IInterface {

    abstract class Stub extends Binder implements RemoteObject {
        static final String DESCRIPTOR = "lib.remote.binder.common.wrapper.RemoteObject";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteObject asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteObject) {
                return (RemoteObject) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Proxy implements RemoteObject {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
