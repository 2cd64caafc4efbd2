/*
 * Defines a Binder callback through which another component reports progress on mini-app params:
 * ready, updated, complete or error. Stub is the receiving side and turns incoming transactions 1
 * to 4 back into calls on its own methods. Proxy is the sending side and packs the same arguments
 * into Parcels under matching codes. The two MiniAppParams calls are in-out: the receiver writes
 * the params back into the reply, and Proxy reads them into the caller's object. Default does
 * nothing, and _Parcel holds the null-aware helpers both sides share.
 */
package com.pelravo.js_view_app.localization;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelravo.js_view_app.bean.MiniAppParams;

public interface ILocalizationCallback extends IInterface {
    void onParamsReady(MiniAppParams params) throws RemoteException;

    void onParamsUpdated(MiniAppParams params) throws RemoteException;

    void onComplete() throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements ILocalizationCallback {
        /**
         * Token written first into each request Parcel and checked by enforceInterface on receipt,
         * so both sides must use the identical string or the receiver rejects the call.
         */
        private static final String DESCRIPTOR = "com.pelravo.js_view_app.localization.ILocalizationCallback";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface can hand back the object itself for an in-process binder instead of a
            // Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local Stub when the binder lives in this process;
         * otherwise it returns a Proxy that forwards calls.
         */
        public static ILocalizationCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ILocalizationCallback) {
                return (ILocalizationCallback) iin;
            }
            return new ILocalizationCallback.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the call range carry an interface token; INTERFACE_TRANSACTION is
            // answered without the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Code 1 must equal the value Proxy.onParamsReady passes to transact, and params
                // arrive behind a presence flag, so a caller's null reaches the method as null.
                case 1: {
                    MiniAppParams params = _Parcel.readParcelable(data, MiniAppParams.CREATOR);
                    this.onParamsReady(params);
                    reply.writeNoException();
                    // Writing params after writeNoException returns any changes the method made,
                    // and Proxy reads them back; a null params writes flag 0 instead.
                    _Parcel.writeParcelable(reply, params, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 2: {
                    MiniAppParams params = _Parcel.readParcelable(data, MiniAppParams.CREATOR);
                    this.onParamsUpdated(params);
                    reply.writeNoException();
                    _Parcel.writeParcelable(reply, params, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 3:
                    this.onComplete();
                    reply.writeNoException();
                    return true;
                case 4:
                    // Reads the int before the string, the same order Proxy.onError writes them.
                    int errorCode = data.readInt();
                    String message = data.readString();
                    this.onError(errorCode, message);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILocalizationCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public void onParamsReady(MiniAppParams params) throws RemoteException {
                // Both Parcels come from the platform pool and are recycled in the finally block,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeParcelable(data, params, 0);
                    // Flags 0 makes this a two-way call, so the thread blocks until the receiver's
                    // onTransact has filled reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the receiver recorded in place of writeNoException,
                    // before the payload is read.
                    reply.readException();
                    // Traced with a null params: flag 0 was sent, the receiver got null and wrote
                    // flag 0 back, so this branch is skipped and null is never dereferenced.
                    if (reply.readInt() != 0) {
                        params.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onParamsUpdated(MiniAppParams params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeParcelable(data, params, 0);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        params.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends only the token under code 3, and the reply carries nothing but the exception
             * status.
             */
            public void onComplete() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onError(int code, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    data.writeString(msg);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }


        }
    }

    /**
     * asBinder returns null, so this object cannot be sent to another process as a binder.
     */
    class Default implements ILocalizationCallback {
        public Default() {
        }

        public void onParamsReady(MiniAppParams params) {
        }

        public void onParamsUpdated(MiniAppParams params) {
        }

        public void onComplete() {
        }

        public void onError(int code, String msg) {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Prefixes each object with an int flag of 1 when present and 0 for null, so reads and writes
     * must be paired in the same order.
     */
    class _Parcel {
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> c) {
            return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T v, int parcelableFlags) {
            if (v != null) {
                parcel.writeInt(1);
                v.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }

        }
    }
}
