/*
 * Binder interface for cross-process calls to the loader: a command that returns a Bundle, an
 * event carrying a caller id and callback id, and registration of a caller's binder. Stub is the
 * receiving side: onTransact reads the arguments from the Parcel in the exact order Proxy writes
 * them, then calls the implementation. Proxy is the calling side: it writes the interface token
 * and arguments, makes a blocking transact, rethrows any remote exception and reads the result.
 * asInterface returns the local object when it lives in the same process and a Proxy otherwise.
 */
package com.solvetra.jsview.loader.intf;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Declare the interface.
public interface ILoaderInterface extends IInterface {
    abstract class Stub extends Binder implements ILoaderInterface {
        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, "com.solvetra.jsview.loader.intf.ILoaderInterface");
        }

        public static ILoaderInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local interface of this type means the binder is in this process, so calls skip
            // marshalling entirely.
            IInterface iin = obj.queryLocalInterface("com.solvetra.jsview.loader.intf.ILoaderInterface");
            if (((iin != null) && (iin instanceof ILoaderInterface))) {
                return ((ILoaderInterface) iin);
            }
            // Otherwise every call is marshalled through a Proxy wrapping the remote binder.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query and is answered
                // without enforceInterface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.solvetra.jsview.loader.intf.ILoaderInterface");
                    return true;
                }
                case TRANSACTION_sendCommand: {
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // on a mismatch, which rejects parcels meant for another interface.
                    data.enforceInterface("com.solvetra.jsview.loader.intf.ILoaderInterface");
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    android.os.Bundle _arg1;
                    // Each nullable Bundle is preceded by an int flag: 0 means null, anything else
                    // means a Bundle follows; Proxy writes 1 or 0.
                    if ((0 != data.readInt())) {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    android.os.Bundle _result = this.sendCommand(_arg0, _arg1);
                    // The no-exception status must be written before the result so that the
                    // caller's readException finds it first.
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_sendEvent: {
                    data.enforceInterface("com.solvetra.jsview.loader.intf.ILoaderInterface");
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    android.os.Bundle _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    // Field order must match Proxy.sendEvent: name, flagged Bundle, caller id,
                    // callback id.
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    int _arg3;
                    _arg3 = data.readInt();
                    this.sendEvent(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerBinder: {
                    data.enforceInterface("com.solvetra.jsview.loader.intf.ILoaderInterface");
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    android.os.IBinder _arg1;
                    // readStrongBinder gives the receiver a handle it can call back into across
                    // processes.
                    _arg1 = data.readStrongBinder();
                    this.registerBinder(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and Stub and Proxy must agree on them, so
         * renumbering changes the wire protocol.
         */
        static final int TRANSACTION_sendCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_sendEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_registerBinder = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        private static class Proxy implements ILoaderInterface {
            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle sendCommand(String name, Bundle params) throws RemoteException {
                // Parcels come from the pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken("com.solvetra.jsview.loader.intf.ILoaderInterface");
                    _data.writeString(name);
                    if ((params != null)) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a synchronous call that blocks until the remote
                    // onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_sendCommand, _data, _reply, 0);
                    // Rethrows an exception reported by the remote side before any result is read.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Binder of the remote Stub; all three calls transact on it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public void sendEvent(String name, Bundle kvp, String caller_id, int caller_callback_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.solvetra.jsview.loader.intf.ILoaderInterface");
                    _data.writeString(name);
                    if ((kvp != null)) {
                        _data.writeInt(1);
                        kvp.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeString(caller_id);
                    _data.writeInt(caller_callback_id);
                    mRemote.transact(Stub.TRANSACTION_sendEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerBinder(String caller_id, IBinder binder) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.solvetra.jsview.loader.intf.ILoaderInterface");
                    _data.writeString(caller_id);
                    // Passes the binder object itself, so the receiving process gets a handle it
                    // can call back into.
                    _data.writeStrongBinder(binder);
                    mRemote.transact(Stub.TRANSACTION_registerBinder, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }


    /**
     * Returns the reply of the named command, which may be null; the null travels as a 0 flag.
     */
    public android.os.Bundle sendCommand(java.lang.String command, android.os.Bundle arg) throws android.os.RemoteException;

    /**
     * caller_id and caller_callback_id are carried through unchanged for the implementation to
     * use.
     */
    public void sendEvent(java.lang.String eventType, android.os.Bundle kvp, java.lang.String caller_id, int caller_callback_id) throws android.os.RemoteException;

    // 跨进程传递Binder
    public void registerBinder(java.lang.String caller_id, android.os.IBinder binder) throws android.os.RemoteException;

}
