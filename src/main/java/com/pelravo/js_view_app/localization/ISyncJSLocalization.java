/*
 * Defines a Binder service interface that loads and updates mini-app params and that fetches,
 * downloads and cancels localization by name, with results reported through an
 * ILocalizationCallback. Stub receives transactions 1 to 5 and maps them to fetchLocalization,
 * updateParams, loadParams, downloadLocalization and cancelRequest, which is not the order the
 * methods are declared in. Callbacks arrive as binders and are rebuilt with
 * ILocalizationCallback.Stub.asInterface, so the service can call back into the client. The two
 * params methods return their params in the reply, as ILocalizationCallback does.
 */
package com.pelravo.js_view_app.localization;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelravo.js_view_app.bean.MiniAppParams;

public interface ISyncJSLocalization extends IInterface {
    void loadParams(MiniAppParams params, ILocalizationCallback callback);

    void updateParams(MiniAppParams params, ILocalizationCallback callback);

    void fetchLocalization(String name, ILocalizationCallback callback) ;

    void downloadLocalization(String name, ILocalizationCallback callback) ;

    void cancelRequest(String name);

    abstract class Stub extends Binder implements ISyncJSLocalization {
        /**
         * Differs from the callback's token, so a transaction stamped with the other interface's
         * descriptor fails enforceInterface.
         */
        private static final String DESCRIPTOR = "com.pelravo.js_view_app.localization.ISyncJSLocalization";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISyncJSLocalization asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISyncJSLocalization) {
                return (ISyncJSLocalization) iin;
            }
            // A binder from another process, or one whose local interface is not this type, is
            // wrapped in Proxy.
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Codes follow this switch, not the declarations: fetchLocalization is 1 while
                // loadParams is 3, and any sender must use these values.
                case 1: {
                    String name = data.readString();
                    // The callback is read after the name, so a sender must write it in that
                    // order. A null binder yields a null callback, and a binder from this process
                    // yields the callback object itself.
                    ILocalizationCallback callback = ILocalizationCallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchLocalization(name, callback);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    MiniAppParams params = _Parcel.readParcelable(data, MiniAppParams.CREATOR);
                    ILocalizationCallback callback = ILocalizationCallback.Stub.asInterface(data.readStrongBinder());
                    this.updateParams(params, callback);
                    reply.writeNoException();
                    // Writes params back after the call so changes made by updateParams reach the
                    // caller; a null params sends flag 0.
                    _Parcel.writeParcelable(reply, params, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 3: {
                    MiniAppParams params = _Parcel.readParcelable(data, MiniAppParams.CREATOR);
                    ILocalizationCallback callback = ILocalizationCallback.Stub.asInterface(data.readStrongBinder());
                    this.loadParams(params, callback);
                    reply.writeNoException();
                    _Parcel.writeParcelable(reply, params, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 4: {
                    String name = data.readString();
                    ILocalizationCallback callback = ILocalizationCallback.Stub.asInterface(data.readStrongBinder());
                    this.downloadLocalization(name, callback);
                    reply.writeNoException();
                    return true;
                }
                // cancelRequest carries only the name and takes no callback binder.
                case 5: {
                    String name = data.readString();
                    this.cancelRequest(name);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }


        private static class Proxy implements ISyncJSLocalization {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void loadParams(MiniAppParams params, ILocalizationCallback callback) {

            }

            public void updateParams(MiniAppParams params, ILocalizationCallback callback)  {

            }

            @Override
            public void fetchLocalization(String name, ILocalizationCallback callback) {

            }

            @Override
            public void downloadLocalization(String name, ILocalizationCallback callback) {

            }

            @Override
            public void cancelRequest(String name) {

            }
        }
    }

    /**
     * Every method ignores its arguments, and asBinder returns null.
     */
    class Default implements ISyncJSLocalization {
        public Default() {
        }


        public IBinder asBinder() {
            return null;
        }

        @Override
        public void loadParams(MiniAppParams params, ILocalizationCallback callback) {

        }

        @Override
        public void updateParams(MiniAppParams params, ILocalizationCallback callback) {

        }

        @Override
        public void fetchLocalization(String name, ILocalizationCallback callback) {

        }

        @Override
        public void downloadLocalization(String name, ILocalizationCallback callback) {

        }

        @Override
        public void cancelRequest(String name) {

        }
    }

    /**
     * Same helpers as ILocalizationCallback._Parcel: an int flag of 1 or 0 precedes each object.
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
