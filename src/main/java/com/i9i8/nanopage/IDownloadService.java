package com.i9i8.nanopage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of DownloadService, written by hand. The service runs in the app's
 * process, so a client that binds it gets the Stub itself (queryLocalInterface).
 */
public interface IDownloadService extends IInterface {

	void addDownloadSite(int type, String siteId, String siteName, String siteUrl, int headlineCount,
			boolean withImage) throws RemoteException;

	void cancelDownloadSite(String siteId) throws RemoteException;

	/** One of DownloadService's PENDING .. CANCELED. */
	int getStatus(String siteId) throws RemoteException;

	long getTotalBytes(String siteId) throws RemoteException;

	long getReceivedBytes(String siteId) throws RemoteException;

	/** What DownloadService's onBind hands out: the service itself, found by its descriptor. */
	abstract class Stub extends Binder implements IDownloadService {
		private static final String DESCRIPTOR = "com.i9i8.nanopage.IDownloadService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
