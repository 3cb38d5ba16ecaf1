/*
 * Defines a Binder interface for creating recognizer, index-builder and searcher objects across
 * processes. Stub is the service side: onTransact checks each call's interface token, invokes the
 * matching create method and writes the result back as a strong binder. Clients call
 * Stub.asInterface, which returns the local object when it lives in the same process and otherwise
 * a Proxy that turns each call into a transaction. Both sides must agree on DESCRIPTOR and the
 * three transaction codes.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilder;
import com.elnovex.recognizer.latest.impl.remote.search.ISearcher;

public abstract interface IRecognizerFactory extends IInterface {

    public static abstract class Stub extends Binder implements IRecognizerFactory {

        private static final String DESCRIPTOR = "com.elnovex.recognizer.latest.impl.remote.IRecognizerFactory";

        /**
         * The codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2. Stub and Proxy use the same
         * constants, so renumbering one changes the protocol for both ends.
         */
        static final int TRANSACTION_createRecognizer = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_createIndexBuilder = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_createSearcher = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. queryLocalInterface yields the object registered by
         * attachInterface only when the binder is a Stub in this process, so same-process callers
         * skip parceling; any other binder is wrapped in a Proxy.
         */
        public static IRecognizerFactory asInterface(IBinder obj) {
            IRecognizerFactory res;
            if (obj == null) {
                res = null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                if (iface != null && iface instanceof IRecognizerFactory) {
                    res = (IRecognizerFactory) iface;
                } else {
                    res = new Proxy(obj);
                }
            }
            return res;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean res;
            switch (code) {
            // Answers the framework's descriptor query without reading any data.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                res = true;
                break;

            case TRANSACTION_createRecognizer:
                // enforceInterface throws a SecurityException if the token written by the caller
                // is not DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                IRecognizer recognizer = createRecognizer();
                // writeNoException goes first so the Proxy's readException finds no error before
                // it reads the binder; a null result is written as a null binder.
                reply.writeNoException();
                reply.writeStrongBinder(recognizer != null ? recognizer.asBinder() : null);
                res = true;
                break;

            case TRANSACTION_createIndexBuilder:
                data.enforceInterface(DESCRIPTOR);
                IIndexBuilder indexBuilder = createIndexBuilder();
                reply.writeNoException();
                reply.writeStrongBinder(indexBuilder != null ? indexBuilder.asBinder() : null);
                res = true;
                break;

            case TRANSACTION_createSearcher:
                data.enforceInterface(DESCRIPTOR);
                ISearcher searcher = createSearcher();
                reply.writeNoException();
                reply.writeStrongBinder(searcher != null ? searcher.asBinder() : null);
                res = true;
                break;

            default:
                // Unknown codes go to Binder.onTransact, which handles the framework's own codes
                // and returns false for the rest.
                res = super.onTransact(code, data, reply, flags);
                break;
            }
            return res;
        }

        private static class Proxy implements IRecognizerFactory {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public IRecognizer createRecognizer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IRecognizer res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call: transact returns after the remote
                    // onTransact has filled the reply.
                    mRemote.transact(TRANSACTION_createRecognizer, data, reply, 0);
                    // readException rethrows here any exception the remote side reported, before
                    // the binder is read.
                    reply.readException();
                    // The returned binder goes through IRecognizer's own Stub.asInterface, giving
                    // either a local object or another proxy.
                    res = IRecognizer.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    // The finally block returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            public IIndexBuilder createIndexBuilder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IIndexBuilder res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_createIndexBuilder, data, reply, 0);
                    reply.readException();
                    res = IIndexBuilder.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            public ISearcher createSearcher() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ISearcher res;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_createSearcher, data, reply, 0);
                    reply.readException();
                    res = ISearcher.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }
        }
    }

    public IRecognizer createRecognizer() throws RemoteException;

    public IIndexBuilder createIndexBuilder() throws RemoteException;

    public ISearcher createSearcher() throws RemoteException;
}
