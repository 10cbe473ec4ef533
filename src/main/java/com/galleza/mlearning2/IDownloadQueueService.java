/*
 * Defines a binder interface through which a client registers and unregisters a download callback
 * with a service, which may run in another process. The service implements Stub. A client turns
 * the service's IBinder into this interface with Stub.asInterface, which returns the local object
 * in the same process and a Proxy otherwise. Proxy writes the interface token and the callback's
 * binder, then transacts by code. Stub.onTransact checks the token, rebuilds the callback, calls
 * the implementation and writes the boolean result back as an int. If a transaction is not
 * handled, Proxy uses a process-wide default set once through setDefaultImpl.
 */
package com.galleza.mlearning2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadQueueService extends IInterface {
	boolean registerCallback(IDownloadQueueServiceCallback cb) throws RemoteException;
	boolean unregisterCallback(IDownloadQueueServiceCallback cb) throws RemoteException;

	abstract class Stub extends Binder implements IDownloadQueueService {
		private static final String DESCRIPTOR = "com.galleza.mlearning2.IDownloadQueueService";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			// Registering under the descriptor lets queryLocalInterface find this object, so
			// callers in the same process skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.galleza.mlearning2.IDownloadQueueService interface,
		 * generating a proxy if needed.
		 */
		public static IDownloadQueueService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDownloadQueueService))) {
				return ((IDownloadQueueService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_registerCallback: {
					// Throws SecurityException if the caller's interface token differs from the
					// descriptor, before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.registerCallback(IDownloadQueueServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					// Booleans travel as an int, 1 for true and 0 for false; the proxy treats any
					// non-zero value as true.
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.unregisterCallback(IDownloadQueueServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
			}
			// Codes not listed here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDownloadQueueService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean registerCallback(IDownloadQueueServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder and comes back as null, because
					// asInterface maps a null binder to null.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					boolean _status = mRemote.transact(IDownloadQueueService.Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// A false status means the remote side did not handle the code; the default
					// implementation then answers and the reply is not read.
					if (!_status && IDownloadQueueService.Stub.getDefaultImpl() != null) {
						return IDownloadQueueService.Stub.getDefaultImpl().registerCallback(cb);
					}
					// Rethrows here any exception the remote side wrote into the reply. It must
					// run before readInt because it reads the status that comes ahead of the
					// result.
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean unregisterCallback(IDownloadQueueServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
					boolean _status = mRemote.transact(IDownloadQueueService.Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					if (!_status && IDownloadQueueService.Stub.getDefaultImpl() != null) {
						return getDefaultImpl().unregisterCallback(cb);
					}
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public static IDownloadQueueService sDefaultImpl;
		}

		/**
		 * Proxy and onTransact both use these codes; changing one of them breaks calls from a peer
		 * that uses the other values.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public static boolean setDefaultImpl(IDownloadQueueService impl) {
			if (Proxy.sDefaultImpl != null) {
				// Once a default is set, any further call throws, even with null; a null passed
				// before that returns false and sets nothing.
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if (impl != null) {
				Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IDownloadQueueService getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}
	}

	/**
	 * No-op implementation: both methods return false and asBinder returns null.
	 */
	class Default implements IDownloadQueueService {
		@Override
		public boolean registerCallback(IDownloadQueueServiceCallback cb) throws RemoteException {
			return false;
		}

		@Override
		public boolean unregisterCallback(IDownloadQueueServiceCallback cb) throws RemoteException {
			return false;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
