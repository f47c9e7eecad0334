/*
 * Runs a queue of offline site downloads as an Android service, with the queue kept as rows in the
 * Nanopage.DownloadingSite provider whose status column moves from PENDING to RECEIVING to
 * FINISHED, ERROR or CANCELED. Work enters through onStart actions posted to a handler, through
 * the broadcast receiver and through the bound IDownloadService interface, and every path ends in
 * addDownloadSite or startDownload. startDownload takes one pending row at a time, starts a
 * DownloadThread for it and marks the row RECEIVING. When a thread ends it calls
 * onDownloadFinished or onDownloadCanceled, which store the final status and call startDownload
 * again, so the queue drains one row per finished thread up to the preference thread limit.
 * Progress arrives through onProgress, which also aborts cancelled downloads, and is reported as
 * broadcasts and an ongoing notification.
 */
package com.i9i8.nanopage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.exception.AbortDownloadException;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadService extends Service implements Site.OfflineFileDownloadProgressListener {

    static DownloadService instance = new DownloadService();
    public static final String LOG_TAG = "DownloadService";

    protected ArrayList<HashMap<String, Object>> downloadingInfo = new ArrayList<HashMap<String, Object>>();

    private ContentResolver mContextResolver;

    /**
     * Threads that have been started and not yet removed; a finished thread is removed in
     * onDownloadFinished, a cancelled one already in cancelDownloadSite. Notification text and the
     * byte and status getters only see sites in this list.
     */
    private ArrayList<DownloadThread> mDownloadThreads = new ArrayList<DownloadThread>();
    /**
     * Site ids whose running download must stop at its next progress callback; onProgress takes
     * the entry and throws, and onDownloadCanceled removes any entry that is left.
     */
    private HashMap<String, Boolean> mCanceledSites = new HashMap<String, Boolean>();

    /**
     * Raised in startDownload after a thread starts and lowered once per thread in
     * onDownloadFinished or onDownloadCanceled; it is compared with
     * PreferencesStore.downloadThreadLimit before any new thread starts.
     */
    private int mDownloadingCount = 0; // downloading thread count

    /**
     * Only startDownload reads this, so suspending stops new threads from starting but lets
     * running ones finish.
     */
    private boolean mIsSuspended = false;
    /**
     * While a client is bound, stopSelfIfNoWorkToDo never stops the service.
     */
    private boolean mIsBinded = false;

    /**
     * Message codes for mHandler; onStart posts them one second after each start request.
     */
    static final int MSG_DOWNLOAD_ALL_FAV = 0;
    static final int MSG_START_DOWNLOAD = 1;
    static final int MSG_ADD_DOWNLOAD = 2;

    /**
     * Created with no looper argument, so messages run on the looper of the thread that builds the
     * service. Any exception from a queued action is logged here instead of escaping the handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                case MSG_DOWNLOAD_ALL_FAV:
                    downloadFavoriateSitesAsyn();
                    break;

                case MSG_START_DOWNLOAD:
                    startDownload();
                    break;

                // The keys read here are the extras of an ADD_DOWNLOAD_SITE intent; a missing key
                // yields null for strings, 0 for ints and false for the image flag.
                case MSG_ADD_DOWNLOAD:
                	Bundle data = msg.getData();
                	if (data != null) {
                		int type = data.getInt("type");
                		String siteId = data.getString("site_id");
                		String siteName = data.getString("site_name");
                		String siteUrl = data.getString("site_url");
                		boolean withImage = data.getBoolean("with_image");
                		int headlineCount = data.getInt("headline_count");
                		addDownloadSite(type, siteId, siteName, siteUrl, headlineCount, withImage);
                	}
                    break;
                }
            }
            catch (Exception e) {
                Utils.logException(e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Extra keys of the SITE_DOWNLOAD_PROGRESS broadcast, holding received and total bytes.
     */
    public final static String DOWNLOAD_PROGRESS = "progress";
    public final static String FILE_SIZE = "size";
    public final static String DOWNLOAD_SUCCESS = "success";

    /**
     * Actions this service accepts; onStart handles the first two and mListener handles the
     * suspend, resume and reset ones.
     */
    public final static String DOWNLOAD_FAVORIATE_SITES = "com.i9i8.nanopage.DOWNLOAD_FAVORIATE_SITES";
    public final static String ADD_DOWNLOAD_SITE = "com.i9i8.nanopage.ADD_DOWNLOAD_SITE";
    public final static String RESET_SUSPEND_STATE = "com.i9i8.nanopage.RESET_SUSPEND_SATE";
    public final static String RESUME_DOWNLOAD = "com.i9i8.nanopage.RESUME_DOWNLOAD";
    public final static String SUSPEND_DOWNLOAD = "com.i9i8.nanopage.SUSPEND_DOWNLOAD";

    /**
     * Values of the provider status column and of DownloadThread.status; getStatus also answers 0,
     * which equals PENDING, for a site with no thread.
     */
    public static final int PENDING = 0;
    public static final int RECEIVING = 1;
    public static final int FINISHED = 2;
    public static final int ERROR = 3;
    public static final int CANCELED = 4;

    private Thread mDownloadFavoriateSitesThread = null;

    /**
     * Broadcast actions sent to listeners, each carrying the site id under SITE_ID.
     */
    public final static String SITE_DOWNLOAD_ADDED = "com.i9i8.nanopage.site_download_added";
    public final static String SITE_DOWNLOAD_FINISHED = "com.i9i8.nanopage.site_download_finished";
    public final static String SITE_DOWNLOAD_CANCELED = "com.i9i8.nanopage.site_download_canceled";
    public final static String SITE_DOWNLOAD_PROGRESS = "com.i9i8.nanopage.site_download_progress";
    public final static String SITE_ID = "id";
    
    public final static String SITE_NAME = "site_name";

    public final static int SITES_DOWNLOAD_STATUS = 1;
    public final static int SITES_DOWNLOAD_FINISHED = 2;
    public final static int IMAGE_DOWNLOAD_STATUS = 3;
    public final static int IMAGE_DOWNLOAD_FINISHED = 4;

    /**
     * A failure in web client or preference setup is only logged, so the service still registers
     * its receiver and resets leftover state.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Utils.initWebClientIfNecessary(this);
            PreferencesStore.loadPreferences(this);

        } catch (Exception e) {
            Utils.logException(e);
            e.printStackTrace();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(SUSPEND_DOWNLOAD);
        filter.addAction(RESUME_DOWNLOAD);
        filter.addAction(RESET_SUSPEND_STATE);
        // Registers a copy of the filter with the suspend, resume and reset actions.
        registerReceiver(mListener, new IntentFilter(filter));

        // The resolver must be set before cleanReceving runs. A new service has no threads, so
        // rows still marked RECEIVING would never be taken again, because startDownload selects
        // only PENDING rows.
        mContextResolver = getContentResolver();

        // Clear RECEVING status
        cleanReceving();

        // clean notification
        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Id 1 is the ongoing progress notification that showNotificationStatus posts; id 2 is the
        // summary posted by onDownloadFinished.
        nm.cancel(1);
    }

    /**
     * Unregisters the receiver that onCreate registered.
     */
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mListener);
    }

    /**
     * Each start request first sets the suspend flag from the current network, so the delayed
     * action below finds it already set.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        resetSuspendState();

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(DOWNLOAD_FAVORIATE_SITES)) {
                    // A favorites request becomes MSG_DOWNLOAD_ALL_FAV, an add request carries its
                    // extras in the message, and any other action, a null action or a null intent
                    // just resumes the queue with MSG_START_DOWNLOAD.
                    mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_ALL_FAV, 1000);
                } else if (action.equals(ADD_DOWNLOAD_SITE)) {
                    Bundle extras = intent.getExtras();
                    
                    Message msg = Message.obtain();
                    msg.setData(extras);
                    msg.what = MSG_ADD_DOWNLOAD;
                    
                    mHandler.sendMessageDelayed(msg, 1000);

                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_START_DOWNLOAD, 1000);
                }
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_START_DOWNLOAD, 1000);
            }
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_START_DOWNLOAD, 1000);
        }
    }

    /**
     * Sets every RECEIVING row (status = 1) back to PENDING so the queue can pick it up again.
     */
    protected void cleanReceving() {
        ContentValues v = new ContentValues();
        v.put("status", PENDING);

        final String where = "status = " + RECEIVING;

        // rollback sites which is being downloaded
        mContextResolver.update(Nanopage.DownloadingSite.CONTENT_URI, v, where, null);
    }

    /**
     * Works out the network only while WatchData.sNetworkMode is null, so the first result stays
     * cached for later calls. It also switches the web client's proxy and stores a mode string
     * such as "WIFI" or "MOBILE-cmwap".
     */
    protected void updateNetworkMode() {
        try {
            if (WatchData.sNetworkMode == null) {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
                if (activeInfo != null && activeInfo.isConnected()) {
                    String extra = activeInfo.getExtraInfo();
                    String type = activeInfo.getTypeName();

                    WebClient client = AppRuntime.getWebClient();
                    if (extra == null || type == null) {
                        client.switchProxy(null, null);
                    } else {
                        // A mobile connection whose extra info is cmwap or uniwap gets the fixed
                        // proxy host and port; every other connection, including one without type
                        // or extra info, gets no proxy.
                        if (type.equalsIgnoreCase("MOBILE") && extra.equalsIgnoreCase("cmwap")) {
                            client.switchProxy("10.0.0.172", 80);

                        } else if (type.equalsIgnoreCase("MOBILE") && extra.equalsIgnoreCase("uniwap")) {
                            client.switchProxy("10.0.0.172", 80);
                        } else {
                            client.switchProxy(null, null);
                        }
                    }
                    
                    if (extra != null)
                        WatchData.sNetworkMode = type + "-" + extra;
                    else
                        WatchData.sNetworkMode = type;

                } else {
                    // Used when there is no active connected network; downloadFavoriateSites then
                    // treats it as a mode that allows no download.
                    WatchData.sNetworkMode = "NoNetwork";
                }
            }
        } catch (Exception e) {
            Utils.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, with the field checked first, so only one favorites run exists at a time; a
     * call made while one is running does nothing.
     */
    public synchronized void downloadFavoriateSitesAsyn() {

        if (mDownloadFavoriateSitesThread == null) {
            mDownloadFavoriateSitesThread = new Thread(new Runnable() {

                public void run() {
                    downloadFavoriateSites();
                    // The field is cleared when the run ends so the next request can start a new
                    // thread.
                    mDownloadFavoriateSitesThread = null;
                }

            });

            mDownloadFavoriateSitesThread.start();
        }
    }

    /**
     * Gates the whole run on the cached network mode. For example, "mobile-cmwap" needs
     * downloadByMobile and "wifi" needs downloadByWifi, while "nonetwork" records a download_error
     * event and queues nothing.
     */
    public void downloadFavoriateSites() {
        updateNetworkMode();

        String networkMode = WatchData.sNetworkMode.toLowerCase();
        if (networkMode.startsWith("wifi")) {
            if (!PreferencesStore.downloadByWifi)
                return;
        } else if (networkMode.startsWith("mobile")) {
            if (!PreferencesStore.downloadByMobile)
                return;
        } else {
            WatchDog.saveEventWatchData("download_error", networkMode);
            return;
        }

        ArrayList<Site> sites = new ArrayList<Site>();
        // Iterates over a copy of the favorites list rather than the manager's own list.
        sites.addAll(FavoriteManager.getInstance().favSitesInfo);

        for (Site site : sites) {
            addDownloadSite(site, PreferencesStore.downloadPageCount, PreferencesStore.downloadImages);
        }
    }

    /**
     * Queues one site as a PENDING row, keeping at most one row per site id, then broadcasts
     * SITE_DOWNLOAD_ADDED and starts a thread if the running count is under the limit.
     */
    public void addDownloadSite(int type, String siteId, String siteName, String siteUrl, int headlineCount, boolean withImage) {
    	ContentResolver resolver = getContentResolver();
    	
    	String where = "site_id = ?";
    	String[] selectionArgs = {siteId};
    	
    	Cursor c = resolver.query(Nanopage.DownloadingSite.CONTENT_URI,
    			new String[] { "_id", "status" }, 
    			where, selectionArgs, null);
    	
    	// Only the first row with this site id is checked.
    	if (c != null && c.getCount() > 0) {
    		c.moveToFirst();
    		int id = c.getInt(c.getColumnIndex("_id"));
    		int status = c.getInt(c.getColumnIndex("status"));
    		// A still-pending row is replaced: the cancel broadcast goes out now and the added
    		// broadcast follows after the new insert.
    		if (status == PENDING) {
    			resolver.delete(Nanopage.DownloadingSite.CONTENT_URI, "_id=" + id, null);
    			notifyDownloadCanceled(siteId);
    		} else if (status == RECEIVING) {
    			c.close();
    			return;
    		} else {
    			// A finished, failed or cancelled row is deleted quietly before the new PENDING
    			// row is inserted.
    			resolver.delete(Nanopage.DownloadingSite.CONTENT_URI, "_id=" + id, null);
    		}
    	}
    	
		if (c != null)
			c.close();
    	
        try {
            ContentValues v = new ContentValues();
            v.put("site_id", siteId);
            v.put("type", type);
            v.put("site_id", siteId);
            v.put("site_name", siteName);
            v.put("site_url", siteUrl);
            v.put("headline_count", headlineCount);
            v.put("with_image", withImage ? 1 : 0);
            v.put("status", PENDING);

            resolver.insert(Nanopage.DownloadingSite.CONTENT_URI, v);

            notifyDownloadAdded(siteId);

            // With a limit of 2 and 2 threads running, the new row waits until a thread ends and
            // onDownloadFinished or onDownloadCanceled calls startDownload.
            if (mDownloadingCount < PreferencesStore.downloadThreadLimit)
                startDownload();

        }

        catch (Exception e) {
        	Utils.logException(e);
            e.printStackTrace();
        }
    }
    
    /**
     * Type 0 marks a FeedSite and 1 any other site; startDownload uses the same codes to rebuild
     * the Site from the row.
     */
    public void addDownloadSite(Site site, int headlineCount, boolean withImage) {
    	if (site instanceof FeedSite) {
    		addDownloadSite(0, site.getSiteId(), site.getSiteName(), site.getOriginalUrl(), PreferencesStore.downloadPageCount, PreferencesStore.downloadImages);
    	} else {
    		addDownloadSite(1, site.getSiteId(), site.getSiteName(), site.getOriginalUrl(), PreferencesStore.downloadPageCount, PreferencesStore.downloadImages);
    	}
    }

    /**
     * Removes the site's thread from the list and deletes its rows. A thread that is RECEIVING is
     * also flagged in mCanceledSites and set to CANCELED, so its run ends in onDownloadCanceled.
     */
    public synchronized void cancelDownloadSite(String siteId) {
        boolean toCancel = false;
        final int count = mDownloadThreads.size();
        for (int i = 0; i < count; i++) {
            final DownloadThread thread = mDownloadThreads.get(i);
            if (siteId.equals(thread.mSite.getSiteId())) {

                synchronized (thread.statusLock) {
                    // This takes statusLock while already holding the service monitor, the same
                    // order DownloadThread.run uses, so the two cannot deadlock.
                    if (thread.status == RECEIVING) {
                        mCanceledSites.put(thread.mSite.getSiteId(), true);

                        thread.status = CANCELED;
                        toCancel = true;
                    }
                }

                // The thread is removed even when it was not RECEIVING; a removed thread is no
                // longer found by the byte and status getters or by onProgress.
                mDownloadThreads.remove(i);
                break;
            }

        }

        final String where = "site_id=?";

        // a running download is aborted through onProgress; otherwise report the cancel here
        mContextResolver.delete(Nanopage.DownloadingSite.CONTENT_URI, where, new String[] { siteId });
        if (!toCancel)
            notifyDownloadCanceled(siteId);
    }

    /**
     * Indexes the list of active threads, not provider rows; an index out of range returns null.
     */
    public synchronized Site getDownloadSite(int index) {
        if (index >= 0 && index < mDownloadThreads.size()) {
            DownloadThread downloadThread = mDownloadThreads.get(index);

            return downloadThread.mSite;
        }

        return null;
    }

    /**
     * Returns null when the site has no active thread, including when its row is only pending.
     */
    public synchronized Site getDownloadSite(String siteId) {
        for (DownloadThread downloadThread : mDownloadThreads) {
            if (siteId.equals(downloadThread.mSite.getSiteId())) {
                return downloadThread.mSite;
            }
        }

        return null;
    }

    /**
     * Linear search by site id; onProgress, showNotificationStatus and the getters use it to find
     * live state.
     */
    public synchronized DownloadThread getDownloadThread(String siteId) {
        for (DownloadThread downloadThread : mDownloadThreads) {
            if (siteId.equals(downloadThread.mSite.getSiteId())) {
                return downloadThread;
            }
        }

        return null;
    }

    /**
     * Running threads go on; only the starting of new ones stops.
     */
    public synchronized void suspendDownloadSites() {
        mIsSuspended = true;
    }

    /**
     * Only a real change from suspended starts the queue again, and startDownload starts at most
     * one thread per call.
     */
    public synchronized void resumeDownloadSites() {
        if (mIsSuspended) {
            mIsSuspended = false;
            startDownload();
        }
    }

    /**
     * Suspends on no network, an unknown type or any type other than MOBILE or WIFI. For MOBILE or
     * WIFI, the matching downloadByMobile or downloadByWifi preference decides between suspend and
     * resume.
     */
    public synchronized void resetSuspendState() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();

        String type = null;
        if (activeNetworkInfo != null) {
            type = activeNetworkInfo.getTypeName();
        }

        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            suspendDownloadSites();
        } else {
            if (type == null)
                suspendDownloadSites();
            else if (type.equalsIgnoreCase("MOBILE")) {
                if (!PreferencesStore.downloadByMobile) {
                    suspendDownloadSites();
                } else {
                    resumeDownloadSites();
                }
            } else if (type.equalsIgnoreCase("WIFI")) {
                if (!PreferencesStore.downloadByWifi) {
                    suspendDownloadSites();
                } else {
                    resumeDownloadSites();
                }
            } else {
                // Do not allow download
                suspendDownloadSites();
            }
        }
    }

    /**
     * Removes the first listed thread with the same site id, comparing ids rather than thread
     * objects.
     */
    private synchronized void remove(DownloadThread downloadThread) {
        final int count = mDownloadThreads.size();
        for (int i = 0; i < count; i++) {
            final DownloadThread thread = mDownloadThreads.get(i);
            if (thread.mSite.getSiteId().equals(downloadThread.mSite.getSiteId())) {
                mDownloadThreads.remove(i);
                break;
            }
        }
    }

    /**
     * One download of one site. Its status is set under statusLock, and its byte counts are
     * written by onProgress and read by the getters.
     */
    class DownloadThread extends Thread {
        /**
         * Holds one of the status codes, from RECEIVING when run starts to CANCELED, ERROR or
         * FINISHED when it ends.
         */
        int status;

        long totalBytes = 0;
        long receivedBytes = 0;

        /**
         * A zero-length array used only as a lock object for status.
         */
        byte[] statusLock = new byte[0];

        Site mSite;
        int mHeadlineCount;
        boolean mWithImage;

        public DownloadThread(Site site, int headlineCount, boolean withImage) {
            mSite = site;
            mHeadlineCount = headlineCount;
            mWithImage = withImage;
        }

        public void run() {
            synchronized (statusLock) {
                status = RECEIVING;
            }

            Log.d(LOG_TAG, "downloading " + mSite.getSiteId());
            try {
                // The service becomes the progress listener, so each callback passes through
                // onProgress, where a cancel turns into a thrown AbortDownloadException.
                mSite.setOfflineFileDownloadProgressListener(DownloadService.this);
                mSite.downloadOfflineFile(mHeadlineCount, mWithImage);                
            } catch (Exception e) {
                // A cancel aborts the download by throwing, so a CANCELED status must survive the
                // catch and not become ERROR.
                if (status != CANCELED)
                    status = ERROR;

            }

            // Locking the service before statusLock matches cancelDownloadSite. It also keeps the
            // end handlers from overlapping with startDownload, which holds the service monitor
            // until it has marked the row RECEIVING.
            synchronized (DownloadService.this) {
                synchronized (statusLock) {
                    if (status == CANCELED)
                        onDownloadCanceled(this);
                    else {
                        if (status != ERROR)
                            status = FINISHED;

                        onDownloadFinished(this);
                    }
                }
            }

        }
    }

    /**
     * Starts at most one download per call, taking the first PENDING row, and returns early when
     * suspended or at the thread limit.
     */
    private synchronized void startDownload() {
    	Log.d(LOG_TAG, "startDownload");
        // While suspended, the progress notification is cleared only when no thread is still
        // running.
        if (mIsSuspended) {
            // clean notification
            if (mDownloadingCount == 0) {
                NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                nm.cancel(1);
            }
            return;
        }

        if (mDownloadingCount < PreferencesStore.downloadThreadLimit) {
            String[] projection = new String[] { "type", 
            	"site_id", "site_name", 
            	"site_url", "headline_count",
            	"with_image", "status" };

            final String where = "status = " + PENDING;

            // Only the first row of the result is used.
            Cursor idCsr = mContextResolver.query(Nanopage.DownloadingSite.CONTENT_URI, projection, where, null, null);
            try {

            if (idCsr != null && idCsr.getCount() > 0) {
                idCsr.moveToFirst();
                
                int type = idCsr.getInt(idCsr.getColumnIndexOrThrow("type"));
                
                final String siteId = idCsr.getString(idCsr.getColumnIndexOrThrow("site_id"));
                final String siteName = idCsr.getString(idCsr.getColumnIndexOrThrow("site_name"));
                final String siteUrl = idCsr.getString(idCsr.getColumnIndexOrThrow("site_url"));
                final int headlineCount = idCsr.getInt(idCsr.getColumnIndexOrThrow("headline_count"));
                final int withImage = idCsr.getInt(idCsr.getColumnIndexOrThrow("with_image"));
    			
                Site downloadSite = null;
                // Type 0 rows become a FeedSite; other types are rebuilt through the web client,
                // and a failure there leaves downloadSite null.
                if (type == 0) { // FEED Site
                    downloadSite = new FeedSite(siteName, siteUrl, 0);
                } else {
	                try {
	                	downloadSite = AppRuntime.getWebClient().makeSite(siteId, siteName, "", siteUrl, null, null);
	                } catch (Exception e) {
	                    Utils.logException(e);
	                }
                }

                // A row whose Site cannot be built is marked ERROR, which takes it out of the
                // PENDING set. The recursive call then tries the next pending row, so a run of bad
                // rows ends once none is left.
                if (downloadSite == null) {
                    ContentValues ev = new ContentValues();
                    ev.put("status", ERROR);
                    mContextResolver.update(Nanopage.DownloadingSite.CONTENT_URI, ev, "site_id = ?", new String[] { siteId });
                    notifyDownloadFinished(siteId);
                    startDownload();
                    return;
                }

                // A with_image value of 1 becomes true, and 0 becomes false.
                DownloadThread thread = new DownloadThread(downloadSite, headlineCount, withImage > 0);

                thread.totalBytes = 0;
                thread.receivedBytes = 0;
                thread.setPriority(Thread.MIN_PRIORITY);
                // The thread must be in the list before showNotificationStatus runs, because the
                // notification looks the site up there by id.
                mDownloadThreads.add(thread);

                // With progress 0 and size 0 the notification shows the connecting text.
                showNotificationStatus(thread.mSite.getSiteId(), 0, 0);

                thread.start();
                // The row is marked RECEIVING only after the thread starts. The end handlers need
                // this monitor first, so a status the thread stores cannot be overwritten by
                // RECEIVING.
                mDownloadingCount++;

                ContentValues v = new ContentValues();
                v.put("status", RECEIVING);

                String where2 = "site_id = ?";
                mContextResolver.update(Nanopage.DownloadingSite.CONTENT_URI, v, where2, new String[] { siteId });

            } else {
                // No pending rows are left, so the ongoing progress notification is removed.
                NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                nm.cancel(1);
            }

            } finally {
                if (idCsr != null) {
                    idCsr.close();
                }
            }
        }
    }

    /**
     * Stops the service only when no client is bound, no thread is listed and the query returns
     * zero PENDING rows; a null cursor keeps it running.
     */
    protected void stopSelfIfNoWorkToDo() {
        if (!mIsBinded && mDownloadThreads.size() <= 0) {
            String[] projection = new String[] { "site_id" };

            final String where = "status = " + PENDING;

            Cursor idCsr = mContextResolver.query(Nanopage.DownloadingSite.CONTENT_URI, projection, where, null, null);
            if (idCsr != null && idCsr.getCount() == 0) {
                stopSelf();
            }
            if (idCsr != null)
                idCsr.close();
        }
    }

    /**
     * Called from DownloadThread.run with the service monitor held. It stores FINISHED or ERROR in
     * the row, frees the thread slot, starts the next pending row, then posts the summary and
     * broadcasts.
     */
    private synchronized void onDownloadFinished(DownloadThread downloadThread) {
        String siteId = downloadThread.mSite.getSiteId();
        String siteName = downloadThread.mSite.getSiteName();
        Log.d(LOG_TAG, "onDownloadFinished  " + siteId + ", status = " + downloadThread.status);

        ContentValues v = new ContentValues();
        v.put("status", downloadThread.status);
        String where = "site_id = ?";

        // store the final status of the entry
        mContextResolver.update(Nanopage.DownloadingSite.CONTENT_URI, v, where, new String[] { siteId });

        // The thread is taken off the list before startDownload runs, so the list size checked
        // below counts only threads that are still running.
        remove(downloadThread);

        mDownloadingCount--;

        // When this starts another download, the list is not empty, so the summary notification
        // below is skipped for this site.
        startDownload();

        try {
            if (mDownloadThreads.size() <= 0) {
                NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.statusbar2);

                // The summary, id 2, is auto-cancelled, names the site with a failed or finished
                // message, and shows the time as hours and minutes, such as 14:05.
                if (downloadThread.status == ERROR) {
                    contentView.setTextViewText(R.id.title, String.format(getString(R.string.download_failed), siteName));
                } else {
                    contentView.setTextViewText(R.id.title, String.format(getString(R.string.download_finished), siteName));
                }

                Time time = new Time();
                time.setToNow();
                contentView.setTextViewText(R.id.time, time.format("%H:%M"));

                Notification notification = new Notification();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.contentView = contentView;
                notification.icon = R.drawable.title_logo;

                Intent notificationIntent = new Intent("com.i9i8.nanopage.DOWNLOAD_STATUS_VIEWER");
                notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                nm.notify(2, notification);

            }
        } catch (Exception e) {
            e.printStackTrace();
            WatchDog.saveExceptionWatchData(e);
        }

        // Only failed downloads record a watch event.
        if (downloadThread.status == ERROR) {
            WatchDog.saveEventWatchData("download_offline_failed", siteId);
        }

        notifyDownloadFinished(siteId);

        if (mDownloadThreads.size() <= 0) {
            stopSelfIfNoWorkToDo();
        }

    }

    /**
     * The thread was already taken off the list by cancelDownloadSite, so this frees the thread
     * slot, starts the next row and sends the cancel broadcast that cancelDownloadSite held back.
     */
    private synchronized void onDownloadCanceled(DownloadThread downloadThread) {
        String siteId = downloadThread.mSite.getSiteId();

        ContentValues v = new ContentValues();
        v.put("status", downloadThread.status);
        String where = "site_id = ?";

        // store the final status of the entry
        mContextResolver.update(Nanopage.DownloadingSite.CONTENT_URI, v, where, new String[] { siteId });

        // Clears the flag in case no progress callback came after the cancel to take it.
        mCanceledSites.remove(siteId);
        mDownloadingCount--;
        startDownload();
        notifyDownloadCanceled(siteId);
    }

    /**
     * The notify methods send app broadcasts carrying the site id under SITE_ID, so listeners can
     * refresh their view of the queue.
     */
    void notifyDownloadAdded(String siteId) {
        Intent intent = new Intent(SITE_DOWNLOAD_ADDED);
        intent.putExtra(SITE_ID, siteId);
        sendBroadcast(intent);
    }

    void notifyDownloadFinished(String siteId) {
        Intent intent = new Intent(SITE_DOWNLOAD_FINISHED);
        intent.putExtra(SITE_ID, siteId);
        sendBroadcast(intent);
    }

    void notifyDownloadCanceled(String siteId) {
        Intent intent = new Intent(SITE_DOWNLOAD_CANCELED);
        intent.putExtra(SITE_ID, siteId);
        sendBroadcast(intent);
    }

    void notifyDownloadProgress(String siteId, long progress, long size) {
        Intent intent = new Intent(SITE_DOWNLOAD_PROGRESS);
        intent.putExtra(SITE_ID, siteId);
        intent.putExtra(DOWNLOAD_PROGRESS, progress);
        intent.putExtra(FILE_SIZE, size);
        sendBroadcast(intent);

        // Both longs are narrowed to int for the notification.
        showNotificationStatus(siteId, (int) progress, (int) size);

    }

    /**
     * Progress listener callback used by each Site during downloadOfflineFile. It records byte
     * counts on the listed thread, aborts the download if its site was cancelled, and otherwise
     * reports progress.
     */
    public void onProgress(String siteId, long receivedBytes, long totalBytes) throws AbortDownloadException {
        DownloadThread downloadThread = getDownloadThread(siteId);
        // A cancelled thread has already left the list, so its counts stop being updated.
        if (downloadThread != null) {
            downloadThread.totalBytes = totalBytes;
            downloadThread.receivedBytes = receivedBytes;
        }

        // The flag is checked and removed under the service monitor, so it is taken exactly once;
        // the exception that follows ends downloadOfflineFile, and the thread keeps status
        // CANCELED.
        synchronized (this) {
            Boolean value = mCanceledSites.get(siteId);
            if (value != null && value) {
                mCanceledSites.remove(siteId);
                throw new AbortDownloadException(siteId);
            }
        }

        notifyDownloadProgress(siteId, receivedBytes, totalBytes);
    }

    /**
     * Posts the ongoing notification, id 1, for a site that still has a listed thread; a site not
     * in the list shows nothing. Any error is recorded instead of being thrown to the caller.
     */
    void showNotificationStatus(String siteId, int progress, int size) {
        try {
            // notify the download status
            NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.statusbar);

            Site site = getDownloadSite(siteId);
            if (site != null) {
                contentView.setTextViewText(R.id.title, site.getSiteName());
                // Equal values mean either no data yet (0 of 0, connecting) or all bytes received
                // (unzipping).
                if (progress == size) {
                    if (progress == 0) {
                        contentView.setTextViewText(R.id.percent, getString(R.string.is_connecting));
                    } else {
                        contentView.setTextViewText(R.id.percent, getString(R.string.is_unziping));
                    }
                } else {
                    StringBuilder message = new StringBuilder();
                    // Sizes are shown in whole kilobytes. For example, 51200 of 204800 bytes shows
                    // "(50/200K)"; an unknown size of 0 shows the downloading text instead.
                    if (size > 0) {
                        message.append("(");
                        message.append(progress / 1024);
                        message.append("/");
                        message.append(size / 1024);
                        message.append("K");
                        message.append(")");
                    } else {
                        message.append(getString(R.string.is_downloading));
                    }
                    contentView.setTextViewText(R.id.percent, message.toString());
                }

                // The product is widened to long before dividing: 30000000 bytes times 100 would
                // overflow an int. 51200 of 204800 gives 25, while a size of 0 leaves 0 percent.
                int realProgress = 0;
                if (size > 0)
                    realProgress = (int) ((long) progress * 100 / size);

                contentView.setTextViewText(R.id.progress_text, String.valueOf(realProgress) + "%");
                contentView.setProgressBar(R.id.progress_bar, size, progress, false);

                Notification notification = new Notification();
                notification.contentView = contentView;
                // Marked ongoing, and opened through the same status viewer action as the summary.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.icon = R.drawable.stat_download;

                Intent notificationIntent = new Intent("com.i9i8.nanopage.DOWNLOAD_STATUS_VIEWER");
                notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                nm.notify(1, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WatchDog.saveExceptionWatchData(e);
        }
    }

    /**
     * These getters return 0 when the site has no listed thread, so a queued or finished site
     * looks the same as a pending one.
     */
    public int getStatus(String siteId) {
        DownloadThread downloadThread = getDownloadThread(siteId);
        if (downloadThread == null)
            return 0;
        else
            return downloadThread.status;
    }

    public long getTotalBytes(String siteId) {
        DownloadThread downloadThread = getDownloadThread(siteId);
        if (downloadThread == null)
            return 0;
        else
            return downloadThread.totalBytes;
    }

    public long getReceivedBytes(String siteId) {
        DownloadThread downloadThread = getDownloadThread(siteId);
        if (downloadThread == null)
            return 0;
        else
            return downloadThread.receivedBytes;
    }

    /**
     * onCreate registers this receiver only for the suspend, resume and reset actions.
     */
    public BroadcastReceiver mListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Unlike the handler path, this runs the favorites scan directly on the thread that
            // delivers the broadcast.
            if (action.equals(DOWNLOAD_FAVORIATE_SITES)) {
                downloadFavoriateSites();

            } else if (action.equals(RESET_SUSPEND_STATE)) {
                resetSuspendState();
            } else if (action.equals(RESUME_DOWNLOAD)) {
                resumeDownloadSites();
            } else if (action.equals(SUSPEND_DOWNLOAD)) {
                suspendDownloadSites();
            }
        }

    };

    /**
     * Each call from a bound client is passed on unchanged to the matching service method.
     */
    private IBinder mBinder = new IDownloadService.Stub() {

        @Override
        public void addDownloadSite(int type, String siteId, String siteName, String siteUrl, int headlineCount, boolean withImage) {
            DownloadService.this.addDownloadSite(type, siteId, siteName, siteUrl, headlineCount, withImage);
        }

        @Override
        public void cancelDownloadSite(String siteId) {
            DownloadService.this.cancelDownloadSite(siteId);
        }

        @Override
        public int getStatus(String siteId) {
            return DownloadService.this.getStatus(siteId);
        }

        @Override
        public long getTotalBytes(String siteId) {
            return DownloadService.this.getTotalBytes(siteId);
        }

        @Override
        public long getReceivedBytes(String siteId) {
            return DownloadService.this.getReceivedBytes(siteId);
        }

    };

    /**
     * Marks the service as bound so stopSelfIfNoWorkToDo leaves it running.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mIsBinded = true;
        return mBinder;
    }

    /**
     * Returning false means later binds do not get an onRebind call. Unbinding may stop the
     * service at once if nothing is queued or running.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mIsBinded = false;
        stopSelfIfNoWorkToDo();

        return false;
    }
}
