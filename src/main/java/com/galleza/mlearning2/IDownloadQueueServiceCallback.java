/*
 * Defines the binder callback through which a download queue reports, per key, that a download
 * started with a file count, that counts or state changed, and how far progress has gone. The
 * receiving side implements Stub. The sending side wraps the IBinder it receives with asInterface
 * and gets either the local object or a Proxy. Proxy writes the interface token, the key and then
 * the ints in parameter order; onTransact reads them in that same order, calls the implementation
 * and writes an empty success reply. Calls use flags 0, so each one waits for the reply. If a call
 * is not handled, Proxy passes it to a default set once through setDefaultImpl.
 */
package com.galleza.mlearning2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadQueueServiceCallback extends IInterface {
	void onStarted(String key, int file_count) throws RemoteException;
	void onChange(String key, int cur_count, int total_count, int state) throws RemoteException;
	void onProgress(String key, int cur_count, int total_count, int totalPer) throws RemoteException;

	abstract class Stub extends Binder implements IDownloadQueueServiceCallback {
		private static final String DESCRIPTOR = "com.galleza.mlearning2.IDownloadQueueServiceCallback";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			// Lets queryLocalInterface return this object, so asInterface in the same process
			// returns the implementation and calls run directly, without parcels.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.galleza.mlearning2.IDownloadQueueServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static IDownloadQueueServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDownloadQueueServiceCallback))) {
				return ((IDownloadQueueServiceCallback) iin);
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
				case TRANSACTION_onStarted: {
					// Throws SecurityException for a parcel whose leading token is not this
					// descriptor.
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					// Reads must match the proxy's write order: the key first, then file_count.
					_arg0 = data.readString();
					int _arg1;
					_arg1 = data.readInt();
					this.onStarted(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onChange: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					int _arg1;
					// Reads cur_count, total_count and state in the order the proxy wrote them;
					// swapping two reads would silently exchange values, since all are ints.
					_arg1 = data.readInt();
					int _arg2;
					_arg2 = data.readInt();
					int _arg3;
					_arg3 = data.readInt();
					this.onChange(_arg0, _arg1, _arg2, _arg3);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onProgress: {
					data.enforceInterface(DESCRIPTOR);
					java.lang.String _arg0;
					_arg0 = data.readString();
					int _arg1;
					_arg1 = data.readInt();
					int _arg2;
					_arg2 = data.readInt();
					int _arg3;
					_arg3 = data.readInt();
					// Same parcel layout as onChange, except that the fourth int is totalPer.
					this.onProgress(_arg0, _arg1, _arg2, _arg3);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDownloadQueueServiceCallback {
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
			public void onStarted(String key, int file_count) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The key may be null; Parcel encodes a null string, and readString returns
					// null on the receiving side.
					_data.writeString(key);
					_data.writeInt(file_count);
					boolean _status = mRemote.transact(IDownloadQueueServiceCallback.Stub.TRANSACTION_onStarted, _data, _reply, 0);
					// A false status means the receiver did not handle the code; the call then
					// goes to the default implementation and the reply is not read.
					if (!_status && IDownloadQueueServiceCallback.Stub.getDefaultImpl() != null) {
						IDownloadQueueServiceCallback.Stub.getDefaultImpl().onStarted(key, file_count);
						return;
					}
					// Rethrows here any exception the receiving side wrote into the reply.
					_reply.readException();
				} finally {
					// Both parcels return to the pool on every path, including the early return to
					// the default implementation.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onChange(String key, int cur_count, int total_count, int state) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeInt(cur_count);
					_data.writeInt(total_count);
					_data.writeInt(state);
					boolean _status = mRemote.transact(IDownloadQueueServiceCallback.Stub.TRANSACTION_onChange, _data, _reply, 0);
					if (!_status && IDownloadQueueServiceCallback.Stub.getDefaultImpl() != null) {
						IDownloadQueueServiceCallback.Stub.getDefaultImpl().onChange(key, cur_count, total_count, state);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onProgress(String key, int cur_count, int total_count, int totalPer) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeInt(cur_count);
					_data.writeInt(total_count);
					_data.writeInt(totalPer);
					boolean _status = mRemote.transact(IDownloadQueueServiceCallback.Stub.TRANSACTION_onProgress, _data, _reply, 0);
					if (!_status && IDownloadQueueServiceCallback.Stub.getDefaultImpl() != null) {
						IDownloadQueueServiceCallback.Stub.getDefaultImpl().onProgress(key, cur_count, total_count, totalPer);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Static, so every Proxy of this interface in the process shares it; setDefaultImpl
			 * sets it at most once.
			 */
			public static IDownloadQueueServiceCallback sDefaultImpl;
		}

		static final int TRANSACTION_onStarted = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onChange = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public static boolean setDefaultImpl(IDownloadQueueServiceCallback impl) {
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

		public static IDownloadQueueServiceCallback getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}
	}

	/**
	 * No-op implementation: every event is ignored and asBinder returns null.
	 */
	class Default implements IDownloadQueueServiceCallback {
		@Override
		public void onStarted(String key, int file_count) throws RemoteException {
		}

		@Override
		public void onChange(String key, int cur_count, int total_count, int state) throws RemoteException {
		}

		@Override
		public void onProgress(String key, int cur_count, int total_count, int totalPer) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
