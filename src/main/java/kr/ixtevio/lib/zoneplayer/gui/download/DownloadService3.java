/*
 * Runs one download at a time inside a bound Android service that holds a foreground notification
 * while it works. A client stores an ActiveDownload with setActiveDownload, then calls
 * startDownload or resumeDownload; these post a delayed message to mHandler, which launches an
 * AsyncTask on the thread-pool executor. The task optionally saves a certificate through mDRM,
 * streams the content over HTTP into a file, then fetches optional subtitles and a thumbnail and
 * records the file in ContentsDatabase2, reporting progress and status through the item's
 * DOWNLOAD_LISTENER. The static fields mActiveDownload, mApproveDownload and mDownloadTask are
 * shared by the binder, the handler and the tasks. Clearing mApproveDownload makes every transfer
 * loop and step stop at its next check, and castTaskComplete finally broadcasts the result to
 * registered callbacks and clears the active download.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.network.NetworkDefine;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.ThumbnailFileManager;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

public class DownloadService3 extends Service implements BaseInterface, DownloadInterface, NetworkDefine {
    /**
     * Connect timeout in milliseconds (5 * 1000 = 5000), passed to setConnectTimeout on every
     * connection this class opens; no read timeout is set, so a stalled body read is bounded only
     * by the stream itself.
     */
    private final int TIME_OUT_CONNECTION = 5 * 1000;
    /**
     * Chunk size for every body read and for the BufferedOutputStream wrappers, so progress
     * callbacks fire once per read of at most 1024 bytes.
     */
    private final int SIZE_BUFFER_TEMP = 1024;
    /**
     * Request header names sent by the authenticated requests (real URL lookup, DRM ranged
     * download, redirect download and thumbnail); the plain content and subtitle requests send
     * none of them.
     */
    private final String HEADER_CLIENT_ID = "Client-Id";
    private final String HEADER_USER_ID = "User-Id";
    private final String HEADER_USER_PW = "User-Pw";
    private final String HEADER_USER_KEY = "User-Key";
    private final String HEADER_FILE_NAME = "Filename";
    private final String HEADER_ETC_INFO = "Etcinfo";
    private final String HEADER_DEVICE_INFO = "Device-Info";
    private final String HEADER_APPLICATION = "Application";
    private final String HEADER_AUTH_VERSION = "Auth-Version";

    /**
     * Message codes handled by DownloadServiceHandler; the binder methods post only STOP and
     * RESUME, and the tasks post CALLBACK_SEND.
     */
    private static final int MSG_DOWNLOAD_START = 1;
    private static final int MSG_DOWNLOAD_STOP = 2;
    private static final int MSG_DOWNLOAD_RESUME = 3;
    private static final int MSG_DOWNLOAD_CALLBACK_SEND = 4;
    /**
     * Bundle keys that carry the completion callback URL, user id and extra info from a task's
     * background thread to the handler, which reads them back with the same keys.
     */
    private static final String KEY_CALLBACK_URL = "key-callback-url";
    private static final String KEY_CALLBACK_USER_ID = "key-callback-user-id";
    private static final String KEY_CALLBACK_EXT_INFO = "key-callback-ext-info";

    /**
     * Created with the instance, so every message sent through it is dispatched to this service
     * through the handler's owner lookup.
     */
    private final Handler mHandler = new DownloadServiceHandler(this);

    /**
     * Static so the static getActiveDownload accessor and both tasks see the same object; set only
     * by the binder and cleared to null by castTaskComplete, so a new setActiveDownload is needed
     * after each finished or cancelled task.
     */
    private static ActiveDownload mActiveDownload;
    /**
     * Set true in a task's onPreExecute and false by stopDownloadTask and castTaskComplete; while
     * true the binder start and resume calls are ignored, and every download step checks it before
     * and during transfer and stops when it turns false.
     */
    private static boolean mApproveDownload;
    /**
     * Most recently launched task, kept only so stopDownloadTask can cancel it; it is replaced,
     * not cleared, when a new task starts.
     */
    private static AsyncTask mDownloadTask;

    /**
     * Created in onCreate with the application context and used for saveCertificate and
     * getLocalCertificate during certificate handling.
     */
    private LibZoneDRM mDRM;
    /**
     * Static list of client callbacks; RemoteCallbackList drops entries whose remote process dies,
     * and castTaskComplete broadcasts through it.
     */
    private static RemoteCallbackList<IDownloadServiceCallback> mCallbacks = new RemoteCallbackList<IDownloadServiceCallback>();

    @Override
    public void onCreate() {
        super.onCreate();
        mDRM = new LibZoneDRM(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds a notification suited to the running API level and always moves the service to
        // the foreground, whatever the intent holds.
        Notification notification = null;
        // From Android O a notification must name an existing channel, so the channel is created
        // before the builder refers to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            notification = new NotificationCompat.Builder(this, getString(R.string.service_channel_id))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_download)
                    .setContentTitle(getString(R.string.downloading))
                    .setPriority(4)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below O there is no channel, so a bare Notification is used; priority is raised only
            // where the field is available, from JELLY_BEAN_MR2 up in this check.
            notification = new Notification();
            notification.priority = Notification.PRIORITY_HIGH;
        } else {
            notification = new Notification();
        }
        // Uses notification id 1024; onDestroy and stopDownloadTask remove it again with
        // stopForeground(true).
        startForeground(1024, notification);
        // START_STICKY_COMPATIBILITY lets the system recreate the service after it is killed,
        // without the guarantee that onStartCommand is called again.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        CharSequence name = getString(R.string.app_name);
        // Channel named after the app with IMPORTANCE_NONE, so notifications posted on it are not
        // shown in the shade even though the service stays in the foreground.
        NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id), name, NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case no channel is registered and the
        // notification uses an id with no channel.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the foreground notification when the service is destroyed; static state such as
        // mActiveDownload and mCallbacks survives in the process.
        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder instance, so all of them share one active download
        // and one callback list.
        return mBinder;
    }

    /**
     * Lets code in the same process read the current download without binding; returns null once
     * castTaskComplete has run.
     */
    public static ActiveDownload getActiveDownload() {
        return mActiveDownload;
    }

    /**
     * Reaches the service only through the WeakHandler owner reference; when getOwner returns null
     * the message is dropped without effect.
     */
    private static class DownloadServiceHandler extends WeakHandler<DownloadService3> {
        DownloadServiceHandler(DownloadService3 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService3 outer = getOwner();
            if (outer == null) {
                return;
            }

            // Dispatches each code to the matching service method; unknown codes fall to default
            // and are ignored.
            switch (msg.what) {
                case MSG_DOWNLOAD_START:
                    outer.startDownloadTask();
                    break;
                case MSG_DOWNLOAD_STOP:
                    outer.stopDownloadTask();
                    break;
                case MSG_DOWNLOAD_RESUME:
                    outer.resumeDownloadTask();
                    break;
                case MSG_DOWNLOAD_CALLBACK_SEND:
                    // The three strings come from the Bundle a task attached with the
                    // KEY_CALLBACK_* keys; a missing key yields null here.
                    outer.sendDownloadCallback(msg.getData().getString(KEY_CALLBACK_URL), msg.getData().getString(KEY_CALLBACK_USER_ID), msg.getData().getString(KEY_CALLBACK_EXT_INFO));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * IPC entry points; they run on binder threads, so they only change static fields or post
     * messages and leave starting and cancelling tasks to the handler.
     */
    private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
        @Override
        public boolean registerCallback(IDownloadServiceCallback cb) throws RemoteException {
            // Registration depends on mCallbacks being non-null; registered callbacks are invoked
            // only from castTaskComplete.
            return mCallbacks != null && mCallbacks.register(cb);
        }

        @Override
        public boolean unregisterCallback(IDownloadServiceCallback cb) throws RemoteException {
            return mCallbacks != null && mCallbacks.unregister(cb);
        }

        @Override
        public void setActiveDownload(ActiveDownload downloaderData) throws RemoteException {
            // Must be called before startDownload or resumeDownload, because the handler passes
            // whatever mActiveDownload holds when the delayed message fires, not when the call is
            // made.
            mActiveDownload = downloaderData;
        }

        @Override
        public ActiveDownload getActiveDownload() throws RemoteException {
            return mActiveDownload;
        }

        @Override
        public void startDownload() throws RemoteException {
            // Ignored while a task has set mApproveDownload; otherwise any pending resume is
            // removed and one is posted 300 ms later, so rapid repeated calls collapse into a
            // single ResumeAsyncTask run.
            if (!mApproveDownload) {
                mHandler.removeMessages(MSG_DOWNLOAD_RESUME);
                mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_RESUME, 300);
            }
        }

        @Override
        public void stopDownload() throws RemoteException {
            // Posted immediately and without checking mApproveDownload, so a stop is always
            // delivered, even when nothing is running.
            mHandler.sendEmptyMessage(MSG_DOWNLOAD_STOP);
        }

        @Override
        public void resumeDownload() throws RemoteException {
            // Same debounce as startDownload but with a 200 ms delay; both calls lead to
            // resumeDownloadTask.
            if (!mApproveDownload) {
                mHandler.removeMessages(MSG_DOWNLOAD_RESUME);
                mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_RESUME, 200);
            }
        }

        @Override
        public boolean cancelAllDownload() throws RemoteException {
            return true;
        }

        @Override
        @Deprecated
        public int getDownloadCount() throws RemoteException {
            return -1;
        }

        @Override
        @Deprecated
        public long getDownloadTotalSize() throws RemoteException {
            return -1;
        }

        @Override
        public int startDownloadData(ZoneDownloadData data, IDownloadItemListener listener) throws RemoteException {
            return -1;
        }

        @Override
        public void startDownloadReqData(ZoneDownloadReqData data, IDownloadItemListener listener) throws RemoteException {

        }

        @Override
        @Deprecated
        public boolean cancelDownload(int downloadIndex) throws RemoteException {
            return false;
        }
    };

    /**
     * Synchronized so two finishing tasks cannot overlap beginBroadcast and finishBroadcast, which
     * must pair. Each callback gets the download id and result; a RemoteException from one
     * callback is logged and the loop moves on to the next.
     */
    private synchronized void castTaskComplete() {
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                // When mActiveDownload is already null no callback is invoked, but the flag and
                // active download are still reset below.
                if (mActiveDownload != null) {
                    mCallbacks.getBroadcastItem(i).valueChanged(
                            mActiveDownload.DOWNLOAD_REQ_DATA.downloadId,
                            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Resetting here reopens the binder start and resume calls, and nulling mActiveDownload
        // means the next run needs a fresh setActiveDownload.
        mApproveDownload = false;
        mActiveDownload = null;
        mCallbacks.finishBroadcast();
    }

    private synchronized void startDownloadTask() {
        // Runs DownloadAsyncTask on the shared thread pool with the current mActiveDownload, and
        // keeps the returned task so stopDownloadTask can cancel it.
        mDownloadTask = new DownloadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mActiveDownload);
    }

    /**
     * Clears the flag first, so a running transfer loop breaks at its next chunk even if the
     * interrupt from cancel(true) is not noticed by a blocking read.
     */
    private void stopDownloadTask() {
        mApproveDownload = false;
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        // Drops the foreground notification, but the service itself keeps running and stays bound.
        stopForeground(true);
    }

    private void resumeDownloadTask() {
        // Same as startDownloadTask but with ResumeAsyncTask, the task the binder start and resume
        // calls reach through MSG_DOWNLOAD_RESUME.
        mDownloadTask = new ResumeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mActiveDownload);
    }

    /**
     * The parameter shadows the static field of the same name, so every read and write here goes
     * to the object the task passed in. It returns -1 without touching mDRM when the download is
     * not approved, and otherwise returns the code from saveCertificate so the caller can branch
     * on the same values.
     */
    private int downloadCertificate(ActiveDownload mActiveDownload) {
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        } else {
            // The certificate's target path is derived from site, course, lecture and file name
            // and stored in filePath, which sendCertInfo and the later DB write both read.
            mActiveDownload.DOWNLOAD_REQ_DATA.filePath = ContentFileManager.getInstance(getApplicationContext()).parseCertificateFileName(mActiveDownload.DOWNLOAD_REQ_DATA.siteId, mActiveDownload.DOWNLOAD_REQ_DATA.courseId, mActiveDownload.DOWNLOAD_REQ_DATA.lectureId, mActiveDownload.DOWNLOAD_REQ_DATA.fileName, true);
            // Passes an empty password, the user key, extra info and the device's Android ID; the
            // result code picks one of the branches below.
            int ret = mDRM.saveCertificate(mActiveDownload.DOWNLOAD_REQ_DATA.siteId, mActiveDownload.DOWNLOAD_REQ_DATA.userId, "", mActiveDownload.DOWNLOAD_REQ_DATA.userKey, mActiveDownload.DOWNLOAD_REQ_DATA.etcInfo, Lib.getAndroidID(getApplicationContext()), mActiveDownload.DOWNLOAD_REQ_DATA.fileName, mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
            // Code 0 reads back the saved certificate, code 2007 continues without one, and any
            // other code ends the download with status 2 and result 1; 3060 differs from the rest
            // only in its message text.
            if (ret == 0) {
                sendCertInfo(mActiveDownload, true);
            } else if (ret == 2007) {
                sendCertInfo(mActiveDownload, false);
            } else if (ret != 3060) {
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                // The message includes the numeric code, so a return of 1234 ends with the code
                // 1234 shown in parentheses.
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "인증오류: (" + ret + ")";
            } else {
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "인증오류: 미인증 단말 (" + ret + ")";
            }
            return ret;
        }
    }

    /**
     * With p true, it reads back the certificate saved at filePath and reports its create, start
     * and end times; with p false, it marks the item as having no certificate and turns filePath
     * into an .mp4 path. A null download does nothing.
     */
    private void sendCertInfo(ActiveDownload mActiveDownload, boolean p) {
        if(mActiveDownload != null) {
            if(p) {
                // Reads the certificate stored at the path downloadCertificate just chose; a null
                // result means it could not be read back and the item is given result 1.
                CertificateInfo certificateInfo = mDRM.getLocalCertificate(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
                if (certificateInfo != null) {
                    mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                    mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
                    mActiveDownload.DOWNLOAD_REQ_DATA.isCert = 1;
                    if(mActiveDownload.DOWNLOAD_REQ_DATA != null) {
                        try {
                            // The file size argument is -1 because no content has been requested
                            // yet; only the certificate times are known at this point.
                            mActiveDownload.DOWNLOAD_LISTENER.onGetFileInformation(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus, mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult, -1, certificateInfo.createDate, certificateInfo.startDate, certificateInfo.endDate);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                    mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "저장 인증서 조회 실패";
                }
            } else {
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
                // Setting isCert to 0 changes later steps: the thumbnail fetch after a successful
                // download checks isCert, so it is skipped for this item.
                mActiveDownload.DOWNLOAD_REQ_DATA.isCert = 0;
                // Appends the extension to the certificate path chosen earlier, so a path ending
                // in "x" becomes one ending in "x.mp4" before the DB stores it.
                mActiveDownload.DOWNLOAD_REQ_DATA.filePath = mActiveDownload.DOWNLOAD_REQ_DATA.filePath + ".mp4";
                // Seconds since the epoch: a clock of 12,345 ms gives 12 after integer division.
                mActiveDownload.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
                if (mActiveDownload.DOWNLOAD_LISTENER != null) {
                    try {
                        mActiveDownload.DOWNLOAD_LISTENER.onGetFileInformation(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus, mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult, -1, mActiveDownload.DOWNLOAD_REQ_DATA.createTime, -1, -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Downloads fileName, used as a complete URL, into a freshly overwritten file without a Range
     * header, and returns 0 only when the byte count read matches the server's Content-Length.
     * Every failure sets status and result on the request data and returns -1.
     */
    private int getDirectContentsData(ActiveDownload mActiveDownload) {
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            // An unparsable or unsupported URL throws here and is reported with an address error
            // message.
            URL url = new URL(mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception ce) {
            ce.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return -1;
        }

        if(httpURLConnection == null) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg =  "네트워크 오류";
            return -1;
        }

        // setRequestMethod throws ProtocolException only for an invalid method or after
        // connecting, so this branch guards the same two setup calls used by the other downloads.
        try {
            httpURLConnection.setConnectTimeout(TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            return -1;
        }

        // getContentLength sends the request and returns -1 when the length is unknown or does not
        // fit in an int; that -1 is then stored as fileSize "-1" and later causes the size check
        // to fail.
        long contentsLength = httpURLConnection.getContentLength();
        long downTotalSize = contentsLength;
        mActiveDownload.DOWNLOAD_REQ_DATA.fileSize = Long.toString(contentsLength);
        mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            // Reports the expected size before the body is read; a listener error is only logged
            // and the download continues.
            mActiveDownload.DOWNLOAD_LISTENER.onGetFileInformation(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus, mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult, contentsLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        File destFile = null;
        File downFolder = ContentFileManager.getInstance(this).makeSubDirectory(mActiveDownload.DOWNLOAD_REQ_DATA.siteId, mActiveDownload.DOWNLOAD_REQ_DATA.courseId);
        byte[] tmpBuf = new byte[SIZE_BUFFER_TEMP];
        int redBytes;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        long downLoadedSize = 0;

        try {
            // The destination path is stored in filePath before writing, so the DB row later
            // points at this file even if the transfer ends early.
            destFile = ContentFileManager.getInstance(this).makeFile(downFolder, mActiveDownload.DOWNLOAD_REQ_DATA.lectureId, ContentFileManager.getInstance(this).parseFileName(mActiveDownload.DOWNLOAD_REQ_DATA.fileName, false), true);
            mActiveDownload.DOWNLOAD_REQ_DATA.filePath = destFile.getPath();
            fos = new FileOutputStream(destFile, false);

            BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
            // Reads up to 1024 bytes per pass until end of stream; the flag is checked before each
            // write, so a stop discards the chunk just read.
            while ((redBytes = bis.read(tmpBuf, 0, SIZE_BUFFER_TEMP)) != -1) {
                if (!mApproveDownload) {
                    break;
                }
                if (!mApproveDownload) {
                    Thread.interrupted();
                    break;
                }
                bos.write(tmpBuf, 0, redBytes);
                downLoadedSize += redBytes;

                try {
                    // Progress is cumulative bytes against the server's length, for example 3072
                    // of 10240 after three full reads.
                    mActiveDownload.DOWNLOAD_LISTENER.onUpdateProgress(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, downTotalSize, downLoadedSize);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
        } finally {
            // Runs on every path out of the try, so the connection is released and buffered bytes
            // are flushed to the file even after a stop or an error.
            httpURLConnection.disconnect();
            try {
                if(bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A stop during transfer returns -1 with result 2 and leaves the partial file on disk.
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // The transfer must match the declared length exactly: a Content-Length of 10240 with only
        // 8192 bytes received, or an unknown length of -1, ends with a network error.
        if(downTotalSize != downLoadedSize) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            return -1;
        }

        return 0;
    }

    /**
     * Sends the authenticated GET for strApiURL plus fileName and returns the URL the connection
     * ended on, which differs from the request URL when HttpURLConnection followed a redirect. It
     * returns null on early failures or a status of 400 or above.
     */
    private String getRealContentsURL(String strApiURL, ActiveDownload mActiveDownload) {
        String realURL = null;
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return realURL;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            // fileName is appended to the API base as is, so the base must end with the path
            // separator.
            URL url = new URL(strApiURL + mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception ce) {
            ce.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return realURL;
        }

        if(httpURLConnection == null) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            return realURL;
        }

        try {
            httpURLConnection.setConnectTimeout(TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty(HEADER_CLIENT_ID, mActiveDownload.DOWNLOAD_REQ_DATA.siteId);
            httpURLConnection.setRequestProperty(HEADER_USER_ID, mActiveDownload.DOWNLOAD_REQ_DATA.userId);
            // The password header is always sent empty, matching the empty password given to
            // saveCertificate.
            httpURLConnection.setRequestProperty(HEADER_USER_PW, "");
            httpURLConnection.setRequestProperty(HEADER_FILE_NAME, mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection.setRequestProperty(HEADER_USER_KEY, mActiveDownload.DOWNLOAD_REQ_DATA.userKey);
            httpURLConnection.setRequestProperty(HEADER_ETC_INFO, mActiveDownload.DOWNLOAD_REQ_DATA.etcInfo);
            httpURLConnection.setRequestProperty(HEADER_DEVICE_INFO, Lib.getAndroidID(getApplicationContext()));
            try {
                // Builds "android/<SDK level>/<package>/<versionCode>", for example
                // "android/30/<package>/12"; if the package lookup fails the header is left out
                // and the request still goes ahead.
                httpURLConnection.setRequestProperty(HEADER_APPLICATION, "android/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The auth version header is the fixed string "1" in every authenticated request.
            httpURLConnection.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            return realURL;
        }

        int ret = 0;
        try {
            // getResponseCode sends the request; if it throws, ret stays 0, which passes the check
            // below, so the request URL itself is returned.
            ret = httpURLConnection.getResponseCode();
        } catch (final IOException ste1) {
            ste1.printStackTrace();
        }
        if (ret < 400) {
            realURL = httpURLConnection.getURL().toString();
        }
        return realURL;
    }

    /**
     * Null-safe close that only logs an IOException, so each error path can call it whatever state
     * the file is in.
     */
    private void closeRandomAccessFile(RandomAccessFile randomAccessFile) {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The length the download resumes from: a server that answers a Range request with the whole
     * file (200) gets an emptied file to write from the start.
     */
    private long resumeLength(HttpURLConnection connection, RandomAccessFile file, long length) {
        try {
            // getResponseCode sends the request, so the Range header must already be set. For
            // example, with 4000 bytes on disk a 206 reply keeps 4000 and a 200 reply truncates
            // the file and returns 0; with length 0 the response code is not read here, and if
            // reading it throws the length is returned unchanged.
            if (length > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Truncating also moves the file pointer back to the new end of file, so the
                // following writes start at byte 0 instead of after the old data.
                file.setLength(0);
                return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Resumable, authenticated download from strApiURL plus fileName: it appends to whatever the
     * target file already holds by sending a Range from the file's current length. It returns 0
     * when the bytes on disk equal the existing length plus the server's Content-Length.
     */
    private int getDRMContentDataRandomAccessFile(String strApiURL, ActiveDownload mActiveDownload) {
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        File downFolder = ContentFileManager.getInstance(this).makeSubDirectory(mActiveDownload.DOWNLOAD_REQ_DATA.siteId, mActiveDownload.DOWNLOAD_REQ_DATA.courseId);
        // The file name is parsed with the current isCert value, so an item that sendCertInfo
        // switched to isCert 0 gets the same name form as a plain download; filePath is not
        // updated here and keeps the value set during certificate handling.
        File downFile = ContentFileManager.getInstance(this).makeFile(downFolder, mActiveDownload.DOWNLOAD_REQ_DATA.lectureId, ContentFileManager.getInstance(this).parseFileName(mActiveDownload.DOWNLOAD_REQ_DATA.fileName, mActiveDownload.DOWNLOAD_REQ_DATA.isCert == 1), false);
        if(downFile == null){
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            Lib.log("downFile is null: ");
            return -1;
        }

        RandomAccessFile randomAccessFile = null;
        long tmpFileLength = 0;
        try {
            // Mode "rw" creates the file when it is missing, so a first run finds length 0 and
            // requests from byte 0.
            randomAccessFile = new RandomAccessFile(downFile, "rw");
            tmpFileLength = randomAccessFile.length();
            // Seeking to the end makes writes append after the bytes an earlier, interrupted run
            // left behind.
            randomAccessFile.seek(tmpFileLength);
        } catch (IOException ie) {
            ie.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            Lib.log(ie.getMessage());
            return -1;
        }

        // The flag is checked again after the file is opened, and each early return from here on
        // closes the file first.
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            closeRandomAccessFile(randomAccessFile);
            return -1;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(strApiURL + mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception ce) {
            ce.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            closeRandomAccessFile(randomAccessFile);
            return -1;
        }
        if(httpURLConnection == null) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg =  "네트워크 오류";
            closeRandomAccessFile(randomAccessFile);
            return -1;
        }

        try {
            httpURLConnection.setConnectTimeout(TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty(HEADER_CLIENT_ID, mActiveDownload.DOWNLOAD_REQ_DATA.siteId);
            httpURLConnection.setRequestProperty(HEADER_USER_ID, mActiveDownload.DOWNLOAD_REQ_DATA.userId);
            httpURLConnection.setRequestProperty(HEADER_USER_PW, "");
            httpURLConnection.setRequestProperty(HEADER_FILE_NAME, mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection.setRequestProperty(HEADER_USER_KEY, mActiveDownload.DOWNLOAD_REQ_DATA.userKey);
            httpURLConnection.setRequestProperty(HEADER_ETC_INFO, mActiveDownload.DOWNLOAD_REQ_DATA.etcInfo);
            httpURLConnection.setRequestProperty(HEADER_DEVICE_INFO, Lib.getAndroidID(getApplicationContext()));
            try {
                httpURLConnection.setRequestProperty(HEADER_APPLICATION, "android/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            httpURLConnection.setRequestProperty(HEADER_AUTH_VERSION, "1");
            // Requests from the first missing byte onward: with 4000 bytes on disk the header is
            // "bytes=4000-".
            httpURLConnection.setRequestProperty("Range", "bytes=" + String.valueOf(tmpFileLength) + "-");
        } catch (ProtocolException e) {
            e.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            closeRandomAccessFile(randomAccessFile);
            return -1;
        }

        // Must come after every header is set, because resumeLength sends the request; afterwards
        // tmpFileLength is 0 whenever the server ignored the range.
        tmpFileLength = resumeLength(httpURLConnection, randomAccessFile, tmpFileLength);

        long contentsLength = httpURLConnection.getContentLength();
        // Expected final size is the bytes still to come plus the bytes kept on disk: 6000
        // remaining and 4000 kept gives 10000. An unknown length of -1 makes it 3999 and sends
        // control to the mismatch branch below.
        long totalLength = contentsLength + tmpFileLength;
        mActiveDownload.DOWNLOAD_REQ_DATA.fileSize = Long.toString(totalLength);
        mActiveDownload.DOWNLOAD_REQ_DATA.totalSize = totalLength;
        mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            // The listener receives the remaining length, not totalLength, while totalSize and
            // fileSize on the request hold the full size.
            mActiveDownload.DOWNLOAD_LISTENER.onGetFileInformation(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus, mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult, contentsLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Only a positive declared length is streamed; zero or unknown skips straight to the
        // length comparison.
        if (contentsLength > 0) {
            byte[] tmpBuf = new byte[SIZE_BUFFER_TEMP];
            int redBytes = 0;

            try {
                BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());

                while((redBytes = bis.read(tmpBuf, 0, SIZE_BUFFER_TEMP)) != -1) {
                    if (!mApproveDownload) {
                        break;
                    }

                    // Writes land at the file pointer set by the seek, or at 0 after truncation,
                    // and tmpFileLength tracks the file's size as it grows.
                    randomAccessFile.write(tmpBuf, 0, redBytes);
                    tmpFileLength += redBytes;

                    try {
                        // Progress on a resumed download starts partway through, for example 4000
                        // of 10000 before the first new chunk is written.
                        mActiveDownload.DOWNLOAD_LISTENER.onUpdateProgress(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, totalLength, tmpFileLength);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException ie) {
                // On a read error the partial bytes stay on disk, so a later resume continues from
                // the file's length.
                closeRandomAccessFile(randomAccessFile);

                ie.printStackTrace();
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                return -1;
            } finally {
                // The finally block disconnects even when the catch above returns.
                httpURLConnection.disconnect();
            }

            closeRandomAccessFile(randomAccessFile);

            // A stop breaks the loop early and ends here with a file-save message and result 1,
            // not result 2, because the flag is not checked again; the task then skips its
            // listener notification since the flag is false.
            if(totalLength != tmpFileLength) {
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
                return -1;
            }
        } else {
            // With no bytes expected, success requires a declared length of exactly 0, which
            // leaves totalLength equal to the bytes already on disk.
            closeRandomAccessFile(randomAccessFile);

            if(totalLength != tmpFileLength) {
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                return -1;
            } else{
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "";
            }
        }
        return 0;
    }

    /**
     * Same resumable flow as the DRM variant, but fileName is used as the complete URL, no
     * authentication headers are sent, the file name is parsed as a plain file and filePath is set
     * to the target path.
     */
    private int getContentDataRandomAccessFile(ActiveDownload mActiveDownload) {
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        File downFolder = ContentFileManager.getInstance(this).makeSubDirectory(mActiveDownload.DOWNLOAD_REQ_DATA.siteId, mActiveDownload.DOWNLOAD_REQ_DATA.courseId);
        File downFile = ContentFileManager.getInstance(this).makeFile(downFolder, mActiveDownload.DOWNLOAD_REQ_DATA.lectureId, ContentFileManager.getInstance(this).parseFileName(mActiveDownload.DOWNLOAD_REQ_DATA.fileName, false), false);
        if(downFile == null){
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            Lib.log("downFile is null: ");
            return -1;
        } else {
            // The DB lookup after the download uses this path, so resuming the same item later
            // finds its existing row and updates it.
            mActiveDownload.DOWNLOAD_REQ_DATA.filePath = downFile.getPath();
        }

        RandomAccessFile randomAccessFile = null;
        long tmpFileLength = 0;
        try {
            randomAccessFile = new RandomAccessFile(downFile, "rw");
            tmpFileLength = randomAccessFile.length();
            randomAccessFile.seek(tmpFileLength);
        } catch (IOException ie) {
            ie.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            Lib.log(ie.getMessage());
            return -1;
        }

        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            closeRandomAccessFile(randomAccessFile);
            return -1;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception ce) {
            ce.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            closeRandomAccessFile(randomAccessFile);
            return -1;
        }
        if(httpURLConnection == null) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            closeRandomAccessFile(randomAccessFile);
            return -1;
        }

        try {
            httpURLConnection.setConnectTimeout(TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("GET");
            // This is the only header sent on the plain resumable request; it must be set before
            // resumeLength sends the request.
            httpURLConnection.setRequestProperty("Range", "bytes=" + String.valueOf(tmpFileLength) + "-");
        } catch (ProtocolException e) {
            e.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            closeRandomAccessFile(randomAccessFile);
            return -1;
        }

        // Same rule as the DRM variant: a full 200 reply to a Range request discards the partial
        // file and restarts from 0.
        tmpFileLength = resumeLength(httpURLConnection, randomAccessFile, tmpFileLength);

        long contentsLength = httpURLConnection.getContentLength();
        long totalLength = contentsLength + tmpFileLength;
        mActiveDownload.DOWNLOAD_REQ_DATA.fileSize = Long.toString(totalLength);
        mActiveDownload.DOWNLOAD_REQ_DATA.totalSize = totalLength;
        mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            mActiveDownload.DOWNLOAD_LISTENER.onGetFileInformation(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus, mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult, contentsLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Non-positive lengths skip streaming and rely on the length comparison in the else
        // branch.
        if (contentsLength > 0) {
            byte[] tmpBuf = new byte[SIZE_BUFFER_TEMP];
            int redBytes = 0;

            try {
                BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());

                while((redBytes = bis.read(tmpBuf, 0, SIZE_BUFFER_TEMP)) != -1) {
                    if (!mApproveDownload) {
                        break;
                    }

                    randomAccessFile.write(tmpBuf, 0, redBytes);
                    tmpFileLength += redBytes;

                    try {
                        mActiveDownload.DOWNLOAD_LISTENER.onUpdateProgress(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, totalLength, tmpFileLength);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException ie) {
                // Leaves the partial file in place so the next run's Range picks up from its
                // length.
                closeRandomAccessFile(randomAccessFile);

                ie.printStackTrace();
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                return -1;
            } finally {
                httpURLConnection.disconnect();
            }

            closeRandomAccessFile(randomAccessFile);

            // The expected size must be met exactly; an early break from a stop lands here as
            // well.
            if(totalLength != tmpFileLength) {
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";
                return -1;
            }
        } else {
            closeRandomAccessFile(randomAccessFile);

            if(totalLength != tmpFileLength) {
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
                return -1;
            } else{
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
                mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "";
            }
        }
        return 0;
    }

    /**
     * Authenticated, non-resumable download from strApiURL plus fileName that overwrites the
     * target file from the start, and returns 0 only when the bytes written equal the declared
     * Content-Length. The target name is parsed with the certificate flag set, and filePath is
     * left as certificate handling set it.
     */
    private int getRedirectContentData(String strApiURL, ActiveDownload mActiveDownload) {
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(strApiURL + mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception ce) {
            ce.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";
            return -1;
        }

        if(httpURLConnection == null) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            return -1;
        }

        try {
            httpURLConnection.setConnectTimeout(TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty(HEADER_CLIENT_ID, mActiveDownload.DOWNLOAD_REQ_DATA.siteId);
            httpURLConnection.setRequestProperty(HEADER_USER_ID, mActiveDownload.DOWNLOAD_REQ_DATA.userId);
            httpURLConnection.setRequestProperty(HEADER_USER_PW, "");
            httpURLConnection.setRequestProperty(HEADER_FILE_NAME, mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection.setRequestProperty(HEADER_USER_KEY, mActiveDownload.DOWNLOAD_REQ_DATA.userKey);
            httpURLConnection.setRequestProperty(HEADER_ETC_INFO, mActiveDownload.DOWNLOAD_REQ_DATA.etcInfo);
            httpURLConnection.setRequestProperty(HEADER_DEVICE_INFO, Lib.getAndroidID(getApplicationContext()));
            try {
                httpURLConnection.setRequestProperty(HEADER_APPLICATION, "android/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            httpURLConnection.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            return -1;
        }

        // Sends the request with the authentication headers; an unknown length of -1 makes the
        // final size comparison fail.
        long contentsLength = httpURLConnection.getContentLength();
        long downTotalSize = contentsLength;
        mActiveDownload.DOWNLOAD_REQ_DATA.fileSize = Long.toString(contentsLength);
        mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            mActiveDownload.DOWNLOAD_LISTENER.onGetFileInformation(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus, mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult, contentsLength, -1, -1, -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        File downFolder = ContentFileManager.getInstance(this).makeSubDirectory(mActiveDownload.DOWNLOAD_REQ_DATA.siteId, mActiveDownload.DOWNLOAD_REQ_DATA.courseId);
        byte[] tmpBuf = new byte[SIZE_BUFFER_TEMP];
        int redBytes;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        long downLoadedSize = 0;

        try {
            // The target file is opened without append, so any earlier partial content is
            // discarded.
            File destFile = ContentFileManager.getInstance(this).makeFile(downFolder, mActiveDownload.DOWNLOAD_REQ_DATA.lectureId, ContentFileManager.getInstance(this).parseFileName(mActiveDownload.DOWNLOAD_REQ_DATA.fileName, true), true);
            fos = new FileOutputStream(destFile, false);

            BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
            // The flag is checked before each write, so a stop takes effect within one 1024-byte
            // read.
            while ((redBytes = bis.read(tmpBuf, 0, SIZE_BUFFER_TEMP)) != -1) {
                if (!mApproveDownload) {
                    break;
                }
                bos.write(tmpBuf, 0, redBytes);
                downLoadedSize += redBytes;

                try {
                    mActiveDownload.DOWNLOAD_LISTENER.onUpdateProgress(mActiveDownload.DOWNLOAD_REQ_DATA.downloadId, downTotalSize, downLoadedSize);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException ie) {
            // No message is set here; the size check below supplies one when bytes are missing.
            ie.printStackTrace();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
        } finally {
            // Disconnects and flushes the buffered bytes on every exit from the try.
            httpURLConnection.disconnect();
            try {
                if(bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A stop returns -1 with result 2 and leaves the partial file on disk.
        if(!mApproveDownload) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // For example, a declared 20480 bytes with 20480 received passes, and 20479 received
        // returns -1.
        if(downTotalSize != downLoadedSize) {
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 1;
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";
            return -1;
        }

        return 0;
    }

    /**
     * Best-effort fetch of the optional subtitle URL into the course folder; it returns silently
     * when the URL is blank, the download is stopped, or any setup or read step fails, and its
     * outcome never changes the task's result.
     */
    private void getSubtitlesData(ActiveDownload mActiveDownload) {
        if(StringUtil.isBlank(mActiveDownload.DOWNLOAD_REQ_DATA.subtitlesUrl)) {
            return;
        }

        if(!mApproveDownload) {
            return;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(mActiveDownload.DOWNLOAD_REQ_DATA.subtitlesUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception ce) {
            ce.printStackTrace();
            return;
        }

        if(httpURLConnection == null) {
            return;
        }

        try {
            httpURLConnection.setConnectTimeout(TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return;
        }

        long contentsLength = httpURLConnection.getContentLength();
        // A negative length (unknown) skips subtitles entirely; zero still creates an empty file.
        if(contentsLength < 0) return;

        File downFolder = ContentFileManager.getInstance(this).makeSubDirectory(mActiveDownload.DOWNLOAD_REQ_DATA.siteId, mActiveDownload.DOWNLOAD_REQ_DATA.courseId);
        byte[] tmpBuf = new byte[SIZE_BUFFER_TEMP];
        int redBytes;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            Uri uri = Uri.parse(mActiveDownload.DOWNLOAD_REQ_DATA.subtitlesUrl);
            // The file is named after the URL's last path segment, so ".../subs/lecture1.vtt" is
            // saved as "lecture1.vtt" beside the content.
            String subtitlesFileName = uri.getLastPathSegment();
            File subtitlesFile = new File(downFolder, subtitlesFileName);
            // The path is recorded before any bytes arrive, so it stays set even when the transfer
            // below fails part way.
            mActiveDownload.DOWNLOAD_REQ_DATA.subtitlesPath = subtitlesFile.getPath();
            fos = new FileOutputStream(subtitlesFile, false);

            BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
            // A stop ends the loop at the next chunk, leaving a partial subtitle file whose path
            // is already recorded.
            while ((redBytes = bis.read(tmpBuf, 0, SIZE_BUFFER_TEMP)) != -1) {
                if (!mApproveDownload) {
                    break;
                }
                if (!mApproveDownload) {
                    Thread.interrupted();
                    break;
                }
                bos.write(tmpBuf, 0, redBytes);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            httpURLConnection.disconnect();
            try {
                if(bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the thumbnail with the authentication headers from strApiURL plus fileName into a
     * file from ThumbnailFileManager, and sets thumbnailPath only after a full read; the
     * mApproveDownload flag is not consulted here.
     */
    private void getThumbnailFile(String strApiURL, ActiveDownload mActiveDownload) {
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(strApiURL + mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException ie) {
            ie.printStackTrace();
            return;
        }

        if(httpURLConnection == null) {
            return;
        }

        try {
            httpURLConnection.setConnectTimeout(TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return;
        }

        try {
            httpURLConnection.setConnectTimeout(TIME_OUT_CONNECTION);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty(HEADER_CLIENT_ID, mActiveDownload.DOWNLOAD_REQ_DATA.siteId);
            httpURLConnection.setRequestProperty(HEADER_USER_ID, mActiveDownload.DOWNLOAD_REQ_DATA.userId);
            httpURLConnection.setRequestProperty(HEADER_USER_PW, "");
            httpURLConnection.setRequestProperty(HEADER_FILE_NAME, mActiveDownload.DOWNLOAD_REQ_DATA.fileName);
            httpURLConnection.setRequestProperty(HEADER_USER_KEY, mActiveDownload.DOWNLOAD_REQ_DATA.userKey);
            httpURLConnection.setRequestProperty(HEADER_ETC_INFO, mActiveDownload.DOWNLOAD_REQ_DATA.etcInfo);
            httpURLConnection.setRequestProperty(HEADER_DEVICE_INFO, Lib.getAndroidID(getApplicationContext()));
            try {
                // Unlike the content downloads, a failed package lookup here abandons the
                // thumbnail altogether.
                httpURLConnection.setRequestProperty(HEADER_APPLICATION, "android/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }
            httpURLConnection.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return;
        }

        long contentsLength = httpURLConnection.getContentLength();
        // Unknown length skips the thumbnail, so no file is created and thumbnailPath stays unset.
        if(contentsLength < 0) return;

        // getContentLength has already sent the request, so getURL gives the address after any
        // redirect, and the file is keyed by site id and that address.
        File thumbnailFile = ThumbnailFileManager.createThumbnailFile(getApplicationContext(), mActiveDownload.DOWNLOAD_REQ_DATA.siteId, httpURLConnection.getURL().toString());
        byte[] tmpBuf = new byte[SIZE_BUFFER_TEMP];
        int redBytes;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            fos = new FileOutputStream(thumbnailFile, false);

            BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
            while ((redBytes = bis.read(tmpBuf, 0, SIZE_BUFFER_TEMP)) != -1) {
                bos.write(tmpBuf, 0, redBytes);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            // A read error removes the partial file and returns before thumbnailPath is set.
            ThumbnailFileManager.deleteThumbnailFile(thumbnailFile);
            return;
        } finally {
            httpURLConnection.disconnect();
            try {
                if(bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after a full read and close, so the stored path always points at a complete
        // file.
        mActiveDownload.DOWNLOAD_REQ_DATA.thumbnailPath = thumbnailFile.getAbsolutePath();
    }

    /**
     * Formats the local time as yyyyMMddHH; Calendar.MONTH counts from 0, so a month index of 2 on
     * day 5 at hour 9 yields "030509" after the four-digit year.
     */
    private String getFormatDateTime(){
        Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DATE);
        int hh24 = calendar.get(Calendar.HOUR_OF_DAY);

        return String.format("%04d%02d%02d%02d", yy, mm + 1, dd, hh24);
    }

    /**
     * Runs the completion request on a new thread rather than the handler's thread; the URL is
     * built by NetworkManager.getCallbackUrl from the given values plus the Android ID with UTF-8
     * encoding, and the response from httpGet is ignored.
     */
    private void sendDownloadCallback(final String url, final String userId, final String extInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkManager manager = new NetworkManager(getApplicationContext());
                String callBackUrl = manager.getCallbackUrl(url, userId, extInfo, Lib.getAndroidID(getApplicationContext()), "UTF-8");
                manager.httpGet(callBackUrl);
            }
        }).start();
    }

    /**
     * Full download flow run by startDownloadTask: certificate then non-resumable DRM content for
     * certificate items, or a resumable plain download otherwise, followed by subtitles,
     * thumbnail, DB record and optional callback.
     */
    private class DownloadAsyncTask extends AsyncTask<ActiveDownload, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the thread that executes the task, before doInBackground starts, so the
            // binder start and resume calls are ignored from this point on.
            mApproveDownload = true;
        }

        @Override
        protected Void doInBackground(ActiveDownload... activeDownloads) {
            // A null download returns at once; onPostExecute still runs castTaskComplete, which
            // resets the flag.
            if(activeDownloads[0] == null) return null;

            int ret = 0;

            if (activeDownloads[0].DOWNLOAD_REQ_DATA.isCert == 1) {
                try {
                    activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg = "인증서 조회";
                    // Announces the certificate step with status 1 and result 4 before calling
                    // into mDRM.
                    activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, 1, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // ret 0 and 2007 continue to the content download; any other value, including -1
                // after a stop, notifies the listener with the state downloadCertificate set and
                // ends the task.
                ret = downloadCertificate(activeDownloads[0]);
                if (ret == 0) {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (ret != 2007) {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                } else {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The content comes from the configured server's certificate_dn path without a
                // Range, so certificate items are always fetched in full by this task; this also
                // runs after ret 2007, when sendCertInfo has set isCert to 0.
                ret = getRedirectContentData(ConfigurationManager.getContentServerUrl(getApplicationContext()) + "/service/certificate_dn/", activeDownloads[0]);
            } else {
                try {
                    // A 300 ms pause before the plain download; an interrupt only logs and the
                    // task continues.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult = 4;
                activeDownloads[0].DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
                if (activeDownloads[0].DOWNLOAD_LISTENER != null) {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onGetFileInformation(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, -1, activeDownloads[0].DOWNLOAD_REQ_DATA.createTime, -1, -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The plain path resumes from whatever partial file is already on disk for this
                // lecture.
                ret = getContentDataRandomAccessFile(activeDownloads[0]);
            }

            if (ret == 0) {
                // Subtitles are fetched before the DB write so subtitlesPath is stored with the
                // row; a subtitle failure does not change ret.
                getSubtitlesData(activeDownloads[0]);

                // Checked after certificate handling, so items switched to isCert 0 by code 2007
                // get no thumbnail.
                if (activeDownloads[0].DOWNLOAD_REQ_DATA.isCert == 1) {
                    getThumbnailFile(ConfigurationManager.getContentServerUrl(getApplicationContext()) + "/service/thumbnail/", activeDownloads[0]);
                }

                // DB 저장
                ContentsDatabase2 contentsDatabase2 = ContentsDatabase2.getInstance(getApplicationContext());
                // The DB is keyed by filePath: a negative index inserts a new row and uses the
                // returned id, otherwise the existing row at that index is updated.
                int fileIndex = contentsDatabase2.getFileIndexByFilePath(activeDownloads[0].DOWNLOAD_REQ_DATA.filePath);
                int lastID;
                if(fileIndex < 0) {
                    lastID = (int) contentsDatabase2.addFileInfo(activeDownloads[0].DOWNLOAD_REQ_DATA);
                    activeDownloads[0].DOWNLOAD_REQ_DATA.fileId = lastID;
                    activeDownloads[0].DOWNLOAD_REQ_DATA.lmsId = contentsDatabase2.getLMSIDofCurrentFileID();
                } else {
                    lastID = contentsDatabase2.updateFileInfo(fileIndex, activeDownloads[0].DOWNLOAD_REQ_DATA);
                    activeDownloads[0].DOWNLOAD_REQ_DATA.fileId = fileIndex;
                    activeDownloads[0].DOWNLOAD_REQ_DATA.lmsId = contentsDatabase2.getLMSIDofCurrentFileID();
                }

                // On a negative id a toast shows ret, which is always 0 on this path, and the
                // status and result keep their previous values instead of becoming 3 and 3.
                if(lastID < 0) {
                    Lib.toaster(getApplicationContext(), ret + " :데이터베이스 저장에 실패하였습니다. 고객센터에 문의바랍니다.");
                } else {
                    activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult = 3;
                }

                try {
                    // Sends the final status after the DB write, so the listener's result reflects
                    // whether the row was saved.
                    activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // The callback request is posted to the handler only when a callback URL is
                // present; the handler then starts its own thread for the network call.
                if(StringUtil.isNotBlank(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadCallback)) {
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_CALLBACK_SEND);
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_CALLBACK_URL, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadCallback);
                    bundle.putString(KEY_CALLBACK_USER_ID, activeDownloads[0].DOWNLOAD_REQ_DATA.userId);
                    bundle.putString(KEY_CALLBACK_EXT_INFO, activeDownloads[0].DOWNLOAD_REQ_DATA.extInfo);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            } else {
                // Failures are reported only while the flag is still true, so a download stopped
                // through stopDownload produces no failure notification here; castTaskComplete
                // still broadcasts the result.
                if(mApproveDownload) {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs after doInBackground on every normal completion, success or failure, and resets
            // the shared state.
            castTaskComplete();
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancel, so the result is forced
            // to 2 on the shared active download before the broadcast.
            super.onCancelled();
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            castTaskComplete();
        }
    }

    /**
     * Flow reached by the binder start and resume calls: unlike DownloadAsyncTask, certificate
     * items use the resumable ranged DRM download, the plain path keeps the current result, and
     * success is reported to the listener before the DB write.
     */
    private class ResumeAsyncTask extends AsyncTask<ActiveDownload, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Setting the flag here lets the transfer loops run and blocks further start and
            // resume posts until castTaskComplete clears it.
            mApproveDownload = true;
        }

        @Override
        protected Void doInBackground(ActiveDownload... activeDownloads) {
            // A null download ends the task without any work; onPostExecute then clears the flag
            // so new requests are accepted.
            if(activeDownloads[0] == null) return null;
            int ret = 0;

            if(activeDownloads[0].DOWNLOAD_REQ_DATA.isCert == 1) {
                try {
                    activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg = "인증서 조회";
                    activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, 1, 4, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Same branching as the other task: 0 and 2007 continue, anything else ends the
                // task after notifying the listener.
                ret = downloadCertificate(activeDownloads[0]);
                if (ret == 0) {
                    try {
                        // Unlike the other task, the listener gets the result as
                        // downloadCertificate left it instead of a fixed 4.
                        activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }  else if(ret != 2007) {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                } else {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Resumes into the existing partial DRM file by sending a Range from its length,
                // so an interrupted certificate download continues where it stopped.
                ret = getDRMContentDataRandomAccessFile(ConfigurationManager.getContentServerUrl(getApplicationContext()) + "/service/certificate_dn/", activeDownloads[0]);
            }  else {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only the status and createTime are set here; downloadResult keeps its previous
                // value in the file-information report.
                activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                activeDownloads[0].DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
                if (activeDownloads[0].DOWNLOAD_LISTENER != null) {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onGetFileInformation(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, -1, activeDownloads[0].DOWNLOAD_REQ_DATA.createTime, -1, -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                ret = getContentDataRandomAccessFile(activeDownloads[0]);
            }

            if(ret == 0) {
                getSubtitlesData(activeDownloads[0]);
                if (activeDownloads[0].DOWNLOAD_REQ_DATA.isCert == 1) {
                    getThumbnailFile(ConfigurationManager.getContentServerUrl(getApplicationContext()) + "/service/thumbnail/", activeDownloads[0]);
                }

                // Success is marked with result 3 and reported with a fixed completion message
                // before the DB write, so a DB failure below shows only as a toast.
                activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult = 3;
                try {
                    activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, "콘텐츠 저장 완료");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // DB 저장
                ContentsDatabase2 contentsDatabase2 = ContentsDatabase2.getInstance(getApplicationContext());
                // Same filePath-keyed insert or update as the other task; resuming an item with an
                // existing row updates it instead of adding a second row.
                int fileIndex = contentsDatabase2.getFileIndexByFilePath(activeDownloads[0].DOWNLOAD_REQ_DATA.filePath);
                int lastID;
                if(fileIndex < 0) {
                    lastID = (int) contentsDatabase2.addFileInfo(activeDownloads[0].DOWNLOAD_REQ_DATA);
                    activeDownloads[0].DOWNLOAD_REQ_DATA.fileId = lastID;
                    activeDownloads[0].DOWNLOAD_REQ_DATA.lmsId = contentsDatabase2.getLMSIDofCurrentFileID();
                } else {
                    lastID = contentsDatabase2.updateFileInfo(fileIndex, activeDownloads[0].DOWNLOAD_REQ_DATA);
                    activeDownloads[0].DOWNLOAD_REQ_DATA.fileId = fileIndex;
                    activeDownloads[0].DOWNLOAD_REQ_DATA.lmsId = contentsDatabase2.getLMSIDofCurrentFileID();
                }

                if(lastID < 0) {
                    Lib.toaster(getApplicationContext(), ret + " :데이터베이스 저장에 실패하였습니다. 고객센터에 문의바랍니다.");
                }

                // Posts the completion callback only when a callback URL is set; this happens even
                // if the DB write reported a negative id.
                if(StringUtil.isNotBlank(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadCallback)) {
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_CALLBACK_SEND);
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_CALLBACK_URL, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadCallback);
                    bundle.putString(KEY_CALLBACK_USER_ID, activeDownloads[0].DOWNLOAD_REQ_DATA.userId);
                    bundle.putString(KEY_CALLBACK_EXT_INFO, activeDownloads[0].DOWNLOAD_REQ_DATA.extInfo);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            } else {
                // Suppressed after a stop, since stopDownloadTask clears the flag before
                // cancelling; castTaskComplete still broadcasts through the callback list.
                if(mApproveDownload) {
                    try {
                        activeDownloads[0].DOWNLOAD_LISTENER.onNotifyStatus(activeDownloads[0].DOWNLOAD_REQ_DATA.downloadId, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadStatus, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadResult, activeDownloads[0].DOWNLOAD_REQ_DATA.downloadMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Broadcasts the final result and clears the active download, so the next resume needs
            // a new setActiveDownload.
            castTaskComplete();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Forces result 2 on the shared active download before the broadcast, since
            // cancellation skips onPostExecute.
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            castTaskComplete();
        }
    }

}
