package com.i9i8.nanopage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of DownloadService, written by hand as aidl would generate it. A client
 * binds the service and calls IDownloadService.Stub.asInterface(binder).
 */
public interface IDownloadService extends IInterface {

	void addDownloadSite(int type, String siteId, String siteName, String siteUrl, int headlineCount,
			boolean withImage) throws RemoteException;

	void cancelDownloadSite(String siteId) throws RemoteException;

	/** One of DownloadService's PENDING .. CANCELED. */
	int getStatus(String siteId) throws RemoteException;

	long getTotalBytes(String siteId) throws RemoteException;

	long getReceivedBytes(String siteId) throws RemoteException;

	abstract class Stub extends Binder implements IDownloadService {
		private static final String DESCRIPTOR = "com.i9i8.nanopage.IDownloadService";
		static final int TRANSACTION_addDownloadSite = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_cancelDownloadSite = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getTotalBytes = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getReceivedBytes = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service itself when it runs in this process, else a proxy that calls it.
		 */
		public static IDownloadService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IDownloadService) {
				return (IDownloadService) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_addDownloadSite || code > TRANSACTION_getReceivedBytes) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_addDownloadSite:
				addDownloadSite(data.readInt(), data.readString(), data.readString(), data.readString(),
						data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				break;
			case TRANSACTION_cancelDownloadSite:
				cancelDownloadSite(data.readString());
				reply.writeNoException();
				break;
			case TRANSACTION_getStatus:
				int status = getStatus(data.readString());
				reply.writeNoException();
				reply.writeInt(status);
				break;
			case TRANSACTION_getTotalBytes:
				long total = getTotalBytes(data.readString());
				reply.writeNoException();
				reply.writeLong(total);
				break;
			default:
				long received = getReceivedBytes(data.readString());
				reply.writeNoException();
				reply.writeLong(received);
				break;
			}
			return true;
		}

		private static class Proxy implements IDownloadService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** Sends one call; the reply is positioned at its result. */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private Parcel request(String siteId) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeString(siteId);
				return data;
			}

			@Override
			public void addDownloadSite(int type, String siteId, String siteName, String siteUrl,
					int headlineCount, boolean withImage) throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(type);
				data.writeString(siteId);
				data.writeString(siteName);
				data.writeString(siteUrl);
				data.writeInt(headlineCount);
				data.writeInt(withImage ? 1 : 0);
				call(TRANSACTION_addDownloadSite, data).recycle();
			}

			@Override
			public void cancelDownloadSite(String siteId) throws RemoteException {
				call(TRANSACTION_cancelDownloadSite, request(siteId)).recycle();
			}

			@Override
			public int getStatus(String siteId) throws RemoteException {
				Parcel reply = call(TRANSACTION_getStatus, request(siteId));
				int status = reply.readInt();
				reply.recycle();
				return status;
			}

			@Override
			public long getTotalBytes(String siteId) throws RemoteException {
				Parcel reply = call(TRANSACTION_getTotalBytes, request(siteId));
				long total = reply.readLong();
				reply.recycle();
				return total;
			}

			@Override
			public long getReceivedBytes(String siteId) throws RemoteException {
				Parcel reply = call(TRANSACTION_getReceivedBytes, request(siteId));
				long received = reply.readLong();
				reply.recycle();
				return received;
			}
		}
	}
}
