/*
 * Runs a queue of lecture video downloads as a foreground Android service, pulling items one at a
 * time from the app-wide VideoQueue and handing each to the separate DownloadService3 through its
 * Binder interface. Commands arrive as Intent actions, usually sent by the static helpers at the
 * end of the class. onStartCommand turns each command into work posted to a private HandlerThread,
 * so queue changes, pauses and stops run one after another. Progress and status callbacks from the
 * remote service update currentDownload, the shared notification and every client registered
 * through this service's own binder. A connectivity receiver restarts the queue when a usable
 * network returns, and selfStopper stops the service once nothing is queued or downloading.
 */
package com.galleza.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.mlearning2.IDownloadQueueService;
import com.galleza.mlearning2.IDownloadQueueServiceCallback;
import com.galleza.net.UrlHelper;
import com.galleza.storage.VideoQueue;
import com.galleza.storage.db.Database;
import com.galleza.storage.pref.P;
import com.galleza.tasks.NetTextTask;
import com.galleza.ui.DownloadQueueActivity;
import com.galleza.utils.IOUtils;
import com.galleza.utils.PathUtils;
import com.galleza.utils.StringUtils;

import java.io.File;
import java.io.IOException;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService3;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

import timber.log.Timber;

public final class DownloadQueueService extends Service
{
    /**
     * One id for every notification this service posts (foreground, progress and pause), so each
     * new one replaces the one shown before.
     */
    public static       int  NOTIFICATION_ID = 1024;
    /**
     * Progress goes to clients and the notification on a 0..1000 scale instead of in bytes, so
     * updates are only sent when the value moves by at least a thousandth.
     */
    private static final int  PROGRESS_MAX_SMOOTH = 1000;
    /**
     * Intent extra keys that carry the lecture and its section list for the enqueue and stop
     * commands.
     */
    private static final String ARGS_LECTURE   = "lecture_item";
    private static final String ARGS_SECTION   = "section_stream_item";
    private static final String ARGS_SECTIONS  = "section_stream_items";

    /**
     * Action strings read by onStartCommand; a null intent, or one without an action, is handled
     * as ACTION_STICKY, which takes the same path as ACTION_START.
     */
    public static final String ACTION_STICKY   = "sticky";
    public static final String ACTION_ENQUEUE  = "enqueue";
    public static final String ACTION_START    = "start";
    public static final String ACTION_PAUSE    = "pause";
    public static final String ACTION_CONTINUE = "continue";
    public static final String ACTION_STOP     = "stop";
    public static final String ACTION_QUIT     = "quit";

    /**
     * Binder proxy to DownloadService3, set in onServiceConnected and cleared only in
     * unbindDownloadService; most download steps return early or do nothing while it is null.
     */
    private IDownloadService downloadService;
    /**
     * Job object shared with the remote service; after a download its DOWNLOAD_REQ_DATA supplies
     * the fileId copied into currentDownload.
     */
    private ActiveDownload   activeDownload;

    /**
     * Queue item currently being processed; set whenever an item is dequeued and read by every
     * callback, so handlers return early while it is null.
     */
    private ZoneDownloadReqData currentDownload;
    private NotificationManager notificationManager;
    /**
     * Handler on the background looper; work posted here runs in order on one thread, away from
     * binder threads and the main thread.
     */
    private final Handler handler;

    /**
     * Cached network result, compared by the connectivity receiver to spot the moment the network
     * comes back.
     */
    private boolean hasNetwork   = false;
    private boolean isForeground = false;
    private boolean isStopping   = false;
    /**
     * Set by every actionContinue and cleared only by actionPause when keepActive is false; failed
     * downloads are retried only while it is true, and selfStopper drops the foreground while it
     * is false.
     */
    private boolean isActive     = false;

    /**
     * Holds either the file name of the last dequeued item or its reset value; each dequeue flips
     * it, so for the same file dequeued repeatedly, retrying() returns true, false, true and so
     * on.
     */
    private String  currentUrl             = "";
    /**
     * Last progress value sent to clients; reset to -1 before each new download, so the first
     * computed value of 0 still passes the "greater than" check.
     */
    private int     lastPercentSmooth      = -1;

    /**
     * Clients registered through the binder below; stopSelfSafe checks whether any are left before
     * deciding to stop.
     */
    private final RemoteCallbackList<IDownloadQueueServiceCallback> callbacks = new RemoteCallbackList<>();

    /**
     * User setting for mobile data; hasNetwork uses it to decide whether a mobile connection
     * counts as usable.
     */
    private boolean dataAllowed()
    {
        return P.settings().getDataEnabled();
    }


    /**
     * The handler thread starts at construction so the handler exists before onCreate; onDestroy
     * quits its looper.
     */
    public DownloadQueueService()
    {
        HandlerThread handlerThread = new HandlerThread("DownloadQueueServiceHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }


    /**
     * Time of the last progress notification, so the notification is rebuilt at most about once a
     * second while client broadcasts go out on every increase.
     */
    private long lastUpdate = System.currentTimeMillis();

    /**
     * Receives end-of-download events from the remote service on a binder thread; only the
     * downloading flag is changed at once, and the rest is posted to the handler.
     */
    private IDownloadServiceCallback downloadServiceCallback = new IDownloadServiceCallback.Stub()
    {
        @Override
        public void valueChanged(int downloadItem, int downloadActionType)
        {
            // Cleared here, before the posted work runs, so that a selfStopper check in between
            // already sees the transfer as ended.
            queue().setDownloading(false);

            handler.post(() ->
            {
                debugToastIfFail("valueChanged()", downloadActionType, null);

                // Action types 1, 2 and 3 go to the failed, stopped and success handlers; any
                // other value is only passed to the debug toast check.
                switch(downloadActionType)
                {
                    case 1:
                        handleDownloadFailed();
                        break;

                    case 2:
                        handleDownloadStopped();
                        break;

                    case 3:
                        handleDownloadSuccess();
                        break;
                }
            });

        }
    };

    /**
     * Per-item listener that travels inside ActiveDownload; each update replaces the pending
     * ProgressRunnable, so at most one progress snapshot waits on the handler.
     */
    private final IDownloadItemListener downloadItemListener = new IDownloadItemListener.Stub()
    {
        // Placeholder so the first removeCallbacks has a target; its total of 1 keeps its division
        // defined.
        private ProgressRunnable progressRunnable = new ProgressRunnable("", "", "", 0, 1, 0);

        @Override
        public void onUpdateProgress(int downloadItem, long totalSize, long totalRead)
        {
            // Drops any snapshot the handler has not run yet, so only the newest counts are
            // processed.
            handler.removeCallbacks(progressRunnable);
            queue().setDownloading(true);

            // Status 4 is written and saved only on the first progress update for an item, and
            // clients get onStarted once; later updates skip this block because the status is
            // already 4.
            if( currentDownload.downloadStatus != 4 )
            {
                currentDownload.downloadStatus = 4;
                handler.post(() -> queue().save(currentDownload));
                broadCastDownloadStarted(currentDownload.courseId, currentDownload.lectureId);
            }

            // Snapshot of the counts for the handler; lectureId is parsed as an int here, so it
            // must hold a number.
            progressRunnable = new ProgressRunnable(currentDownload.lectureName,
                    "다운로드 진행 중",
                    currentDownload.courseId,
                    Integer.parseInt(currentDownload.lectureId),
                    totalSize,
                    totalRead
            );

            // for decreasing callback of request progress update
            handler.post(progressRunnable);
        }

        // Stores the error code as the item's result; codes 0 and 4 mark the queue as downloading.
        // For the current item it posts a snapshot with total 1 and progress 0, which gives ps 0,
        // so the message reaches clients and the notification only while lastPercentSmooth is
        // still -1.
        @Override
        public void onNotifyStatus(int downloadItem, int downloadActionType, int errorCode, String message)
        {
            debugToastIfFail("onNotifyStatus()", errorCode, message);

            if( currentDownload == null ) return;

            currentDownload.downloadResult = errorCode;
            if( errorCode == 0 || errorCode == 4 )
            {
                queue().setDownloading(true);
            }

            if( currentDownload.downloadId == downloadItem )
            {
                handler.removeCallbacks(progressRunnable);

                progressRunnable = new ProgressRunnable(currentDownload.lectureName,
                        message,
                        currentDownload.courseId,
                        Integer.parseInt(currentDownload.lectureId),
                        1,
                        0
                );

                // for decreasing callback of request progress update
                handler.post(progressRunnable);
            }
        }

        // Saves the remote id and first result for the item; unless the first result is 1, the
        // size and three time fields are copied in the order they arrive and clients get change
        // type 4.
        @Override
        public void onGetFileInformation(int downloadItem, int downCheckType, int firstResultCode, long firstResultInfo, long secondResultCode, long secondResultInfo, long thirdResultCode)
        {
            currentDownload.downloadId = downloadItem;
            currentDownload.downloadResult = firstResultCode;
            debugToastIfFail("onGetFileInformation()", firstResultCode, null);

            if( firstResultCode != 1 )
            {
                currentDownload.fileId = activeDownload.DOWNLOAD_REQ_DATA.fileId;
                currentDownload.totalSize = firstResultInfo;
                currentDownload.createTime = secondResultCode;
                currentDownload.startTime = secondResultInfo;
                currentDownload.endTime = thirdResultCode;
                broadCastDownloadChange( currentDownload.courseId, currentDownload.lectureId, currentDownload.fileId, 4 );
            }
        }

        // Immutable progress snapshot posted to the handler, so the shared lastPercentSmooth and
        // lastUpdate are only touched on that thread.
        class ProgressRunnable implements Runnable
        {
            private final String title;
            private final String message;
            private final String crsCode;
            private final int    secNo;
            private final long   total;
            private final long   progress;

            ProgressRunnable(String title, String message, String crsCode, int secNo, long total, long progress)
            {
                this.title = title;
                this.message = message;
                this.crsCode = crsCode;
                this.secNo = secNo;
                this.total = total;
                this.progress = progress;
            }


            @Override
            public void run()
            {
                // The multiply happens in long before the divide. Example: 500,000 of 2,000,000
                // bytes gives 500,000 * 1000 / 2,000,000 = 250.
                int ps = (int) ( progress * PROGRESS_MAX_SMOOTH / total );
                // Only increases go out, so a smaller value, such as after a restart, is ignored
                // until it passes the last one sent.
                if( ps > lastPercentSmooth )
                {
                    broadCastDownloadProgress( crsCode, secNo, PROGRESS_MAX_SMOOTH, ps );
                    lastPercentSmooth = ps;

                    long now = System.currentTimeMillis();
                    // Throttle: the notification is rebuilt only if more than 1000 ms have passed
                    // since the last rebuild.
                    if( now > lastUpdate + 1000 )
                    {
                        notifyProgress(title, message, PROGRESS_MAX_SMOOTH, ps);
                        lastUpdate = now;
                    }
                }
            }
        }
    };


    /**
     * Connection to DownloadService3, made by bindDownloadService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The callback is registered first, and the queue is only touched if registration
            // reports success; otherwise a debug toast is shown.
            if( service != null )
            {
                downloadService = IDownloadService.Stub.asInterface(service);
                boolean connected = false;

                if( downloadService != null )
                {
                    try
                    {
                        connected = downloadService.registerCallback( downloadServiceCallback );
                    }
                    catch(RemoteException e)
                    {
                        Timber.e( e );
                    }
                }

                if( connected )
                {
                    handler.post(() ->
                    {
                        try
                        {
                            // Picks up a download the remote service may already be running, so
                            // after a reconnect its progress is reported through this service
                            // again.
                            if( activeDownload == null )
                                activeDownload = downloadService.getActiveDownload();
                        }
                        catch (RemoteException e)
                        {
                            Timber.e( e );
                        }

                        // If the remote service already has an active job but nothing is tracked
                        // here, the next queue item is taken as current and the listener is
                        // attached to the existing job instead of starting a new one.
                        if( activeDownload != null && currentDownload == null )
                        {
                            ZoneDownloadReqData item = queue().dequeue();

                            if( item != null )
                            {
                                currentDownload = item;
                                // Same flip of currentUrl as in startDownloadQueue, so retrying()
                                // counts this dequeue too.
                                currentUrl = currentUrl.equals(currentDownload.fileName) ? "" : currentDownload.fileName;

                                startForegroundCurrent( currentDownload );
                                activeDownload.DOWNLOAD_LISTENER = downloadItemListener;
                            }
                        }

                        // Runs in every case after a successful connection; with a network it
                        // posts startDownloadQueue, which only starts a job if the remote service
                        // has none.
                        actionContinue();
                    });
                }
                else
                {
                    showDebugToastAsync( "Failed to connect Download Service" );
                }

            }
        }

        // Unregisters the callback but keeps the proxy reference; only unbindDownloadService
        // clears it.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            if( downloadService != null )
            {
                try
                {
                    downloadService.unregisterCallback( downloadServiceCallback );
                }
                catch(RemoteException e)
                {
                    Timber.e( e );
                }
            }
        }
    };

    /**
     * Queue shared across the app; items are added, removed and saved there, not in this service.
     */
    private VideoQueue queue() { return App.videoQueue(); }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // The builder result is discarded here; notifications are built again each time they are
        // posted.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        initNotificationBuilder(false);

        // Three actions are registered, but onNetworkChange acts only on CONNECTIVITY_ACTION.
        IntentFilter networkChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        networkChangeFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(onNetworkChange, networkChangeFilter);
    }


    /**
     * Every command first posts a foreground notification and binds the remote service if no proxy
     * exists yet, then handles the action; the START_STICKY return makes the system restart the
     * service with a null intent, which runs the start path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = null;
        super.onStartCommand(intent, flags, startId);

        // Callers start this service with startForegroundService, and Android requires
        // startForeground to be called soon after, so this comes before any action handling.
        startForegroundDummy( "다운로드 서비스 대기" );
        bindDownloadService();
        hasNetwork = hasNetwork(this);

        if( intent != null && intent.getAction() != null )
            action = intent.getAction();
        else
            action = ACTION_STICKY;

        switch( action )
        {
            case ACTION_STICKY:
            case ACTION_START:
                actionStart();
                break;

            // Enqueue is ignored unless both the lecture and the section list extras are present.
            case ACTION_ENQUEUE:
                LectureListItem li = intent.getParcelableExtra( ARGS_LECTURE );
                SectionListItems lis = intent.getParcelableExtra( ARGS_SECTIONS );
                if( li != null && lis != null ) actionEnqueueDelayed( li, lis );
                break;

            // Records the user pause in preferences, then pauses on the handler with keepActive
            // true, status 2 and a notification that offers continue.
            case ACTION_PAUSE:
                P.downloads().pausedByUser();
                actionPauseDelayed(true, 2, true);
                break;

            case ACTION_CONTINUE:
                P.downloads().queuedByUser();
                actionContinue();
                break;

            case ACTION_STOP:
                LectureListItem lis_li = intent.getParcelableExtra( ARGS_LECTURE );
                SectionListItems lis_lis = intent.getParcelableExtra( ARGS_SECTIONS );
                if( lis_li != null && lis_lis != null ) actionStopDelayed( lis_li, lis_lis );
                break;

            // Records a user pause before quitting, so preferences show the queue as paused, not
            // as stopped.
            case ACTION_QUIT:
                P.downloads().pausedByUser();
                setActionQuitDelayed();
                break;

            // Unknown actions only drop the foreground, which also stops any remote download.
            default:
                stopForeground();
        }
        return START_STICKY;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering twice or after a failed register throws; the catch keeps onDestroy going
        // to the steps below.
        try { unregisterReceiver(onNetworkChange); } catch( Exception ignored ) { ignored.printStackTrace(); }

        try { unbindDownloadService(); } catch( Exception e ) { Timber.e( e ); }
        super.stopForeground( true );
        // quitSafely lets messages already due run and drops the rest; anything posted after this
        // is not run.
        handler.getLooper().quitSafely();
    }


    private void actionStart()
    {
        actionContinue();
    }

    /**
     * Posts the pause to the handler so it runs after queue work posted before it.
     */
    private void actionPauseDelayed( boolean keepActive, int newStatus, boolean restartable )
    {
        handler.post(() -> actionPause( keepActive, newStatus, restartable ));
    }

    /**
     * Stops the remote transfer and, for status 2, puts the item back in the queue with that
     * status and shows the pause notification; status 3, from actionStop, only stops. Nothing
     * happens and false is returned without a service or a current item; otherwise it returns
     * whether offer succeeded.
     */
    private boolean actionPause( boolean keepActive, int newStatus, boolean restartable )
    {
        boolean queued = false;

        if( downloadService != null && currentDownload != null )
        {
            try
            {
                // Waits one second before stopping when the item has not reached status 4; this
                // runs on the handler thread, so all other posted work waits as well.
                if( currentDownload.downloadStatus != 4 ) Thread.sleep( 1000 );
                downloadService.stopDownload();
            }
            catch( RemoteException | InterruptedException e )
            {
                Timber.e( e );
            }

            if( newStatus == 2 )
            {
                currentDownload.downloadStatus = newStatus;
                queued = queue().offer( currentDownload );
            }

            // Can only turn isActive off, and only when keepActive is false; a pause never turns
            // it on.
            if( isActive )
                isActive = keepActive;

            if( newStatus == 2 )
                notifyPause( currentDownload.lectureName, "다운로드 일시정지", restartable );
        }

        return queued;
    }

    /**
     * isActive is set even without a network, so when the network returns the connectivity
     * receiver restarts the queue.
     */
    private void actionContinue()
    {
        isActive = true;
        if( hasNetwork( this ) )
        {
            if( P.downloads().isQueued() )
                startForegroundDummy( "다운로드 서비스 실행 중" );
            startDownloadQueueDelayed();
        }
    }


    private void actionEnqueueDelayed( final LectureListItem li, final SectionListItems lis )
    {
        handler.post(() -> actionEnqueue( li, lis ));
    }

    /**
     * Each section is added to the queue, and clients get change type 1 with file id -1, since no
     * file exists yet; the queued flag is then set so startDownloadQueueDelayed starts instead of
     * stopping.
     */
    private void actionEnqueue(LectureListItem li, SectionListItems lis)
    {
        for( int i = 0; i < lis.size(); i++ )
        {
            SectionListItem si = lis.get( i );
            queue().offer( false, li, si );
            broadCastDownloadChange( li.CrsCode, String.valueOf( si.SecNo ), -1, 1 );
        }
        P.downloads().queuedByUser();
        startDownloadQueueDelayed();
    }


    private void actionStopDelayed( final LectureListItem li, final SectionListItems lis )
    {
        handler.post(() -> actionStop( li, lis ));
    }

    /**
     * Only sections that the queue actually removed are handled. The current item is stopped with
     * status 3, which does not re-queue it. For others, the partly downloaded file is deleted from
     * the player library's folder for that course and lecture. Clients get change type 3 for each
     * one.
     */
    private void actionStop(LectureListItem li, SectionListItems lis)
    {
        Timber.v( "actionStop()" );

        boolean currentStopped = false;
        for( int i = 0; i < lis.size(); i++ )
        {
            SectionListItem si = lis.get( i );
            // Checked before the remove call so the comparison still sees currentDownload as it
            // was.
            boolean isCurrent = isCurrentDownload( li, si );

            if( queue().remove( li, si ) )
            {
                if( isCurrent )
                {
                    P.downloads().stoppedByUser();
                    actionPause(false, 3, false);
                }

                if( !isCurrent )
                {
                    ZoneDownloadReqData item = VideoQueue.createItem( li, si );
                    if( item != null )
                    {
                        ContentFileManager manager = ContentFileManager.getInstance( this );
                        File dir = manager.makeSubDirectory( "45", item.courseId );
                        File f = manager.makeFile( dir, item.lectureId, ContentFileManager.getInstance( this ).parseFileName( item.fileName, true ), false );
                        if( f != null ) manager.deleteFile( f.getPath() );
                    }
                }

                // Posted, so it runs after this method returns; currentDownload is read at that
                // time, and the file id is sent only for the current item.
                handler.post(() -> broadCastDownloadChange( li.CrsCode, String.valueOf( si.SecNo ), isCurrent && currentDownload != null ? currentDownload.fileId : -1, 3 ));
                currentStopped |= isCurrent;
            }
        }

        // When the current item was stopped, or none was running, the next item is taken out and
        // put back with status 2 and announced, so it waits in the queue and is not started here.
        if( currentStopped || currentDownload == null )
        {
            stopForeground();
            ZoneDownloadReqData item = queue().dequeue();
            if( item != null )
            {
                item.downloadStatus = 2;
                queue().offer( item );
                broadCastDownloadChange( item.courseId, item.lectureId, item.fileId, 2 );
            }
        }

        resetQueueIfEmpty();
    }


    private void setActionQuitDelayed()
    {
        handler.post( this::actionQuit );
    }

    /**
     * Pause with keepActive false and status 2 puts the current item back in the queue and clears
     * isActive, so selfStopper then drops the foreground.
     */
    private void actionQuit()
    {
        actionPause(false, 2, false);
        stopSelfSafe();
        stopForeground();
    }


    /**
     * Matches on course code and on the section number as a string, as stored in the queue item.
     */
    private boolean isCurrentDownload( LectureListItem li, SectionListItem si )
    {
        return currentDownload != null &&
                currentDownload.courseId.equals( li.CrsCode ) && currentDownload.lectureId.equals( String.valueOf( si.SecNo ) );
    }


    /**
     * Runs on the handler: starts the queue only while preferences mark it as queued, otherwise
     * tries to stop the service.
     */
    private void startDownloadQueueDelayed() { handler.post(() -> { if( P.downloads().isQueued() ) startDownloadQueue(); else stopSelfSafe(); }); }


    /**
     * Starts a job only when the remote service reports none, so calling it during a running
     * download changes nothing. With an item it resets progress, shows the pausable notification
     * and hands a new ActiveDownload to the remote service. With an empty queue it resets the
     * queue state and tries to stop.
     */
    private void startDownloadQueue()
    {
        // Without a bound service nothing can start, so the foreground is dropped and
        // bindDownloadService on a later command retries the connection.
        if( downloadService == null ) { stopForeground(); return; }

        try
        {
            activeDownload = downloadService.getActiveDownload();

            if( activeDownload == null )
            {
                ZoneDownloadReqData item = queue().dequeue();

                if( item != null )
                {
                    currentDownload = item;
                    currentUrl = currentUrl.equals(currentDownload.fileName) ? "" : currentDownload.fileName;

                    lastPercentSmooth = -1;
                    startForegroundCurrent( currentDownload );

                    activeDownload = new ActiveDownload(currentDownload, downloadItemListener);
                    downloadService.setActiveDownload(activeDownload);
                    downloadService.startDownload();
                }
                else
                {
                    resetQueueIfEmpty();
                    stopForeground();
                    stopSelfSafe();
                }
            }
        }
        catch( RemoteException e )
        {
            Timber.e( e );
        }
    }


    /**
     * Resets the queue preferences only once the shared queue holds no items.
     */
    private void resetQueueIfEmpty()
    {
        if( !App.videoQueue().hasItem() ) P.downloads().queueReset();
    }


    /**
     * Copies the downloaded file into the per-lecture video folder, replacing a file with the same
     * name, and returns the copy result; the source is deleted in the finally block whether or not
     * the copy worked.
     */
    private boolean moveVideoFile()
    {
        File video = new File( currentDownload.filePath );
        String name = video.getName();

        String path = PathUtils.getLecturesVideoPath( currentDownload.courseId, Integer.parseInt( currentDownload.lectureId ) );
        File dir = new File( path );
        IOUtils.ensureDir( dir );

        File dst = new File( dir, name );
        if( dst.exists() ) dst.delete();

        try
        {
            return IOUtils.copyFile( video, dst, true );
        }
        catch( IOException e )
        {
            Timber.e( e );
            return false;
        }
        finally
        {
            video.delete();
        }
    }


    /**
     * Both the database lookups in the task's constructor and execute() run on the handler thread.
     */
    void notifyDownloadCompleteAsync( String mbrNo, String crsCode, String secNo )
    {
        handler.post(() -> new NotifyDownloadComplete( mbrNo, crsCode, secNo ).execute());
    }


    /**
     * Requires both the item and the job. It takes the final file id, saves status 7, moves the
     * queue position forward, records the download date for the section, sends the completion
     * event request, tells clients with change type 6, and then continues with the next item.
     */
    private void handleDownloadSuccess()
    {
        if( currentDownload == null || activeDownload == null ) return;

        currentDownload.fileId = activeDownload.DOWNLOAD_REQ_DATA.fileId;
        currentDownload.downloadStatus = 7;
        queue().save( currentDownload );
        P.downloads().queuePositionNext();

        P.sectionList( currentDownload.userId, currentDownload.courseId )
                .setVideoDownloadDate( Integer.parseInt( currentDownload.lectureId ),
                        System.currentTimeMillis() );

        notifyDownloadCompleteAsync( currentDownload.userId, currentDownload.courseId, currentDownload.lectureId );

        broadCastDownloadChange( currentDownload.courseId, currentDownload.lectureId, currentDownload.fileId, 6 );

        actionContinue();
    }

    /**
     * Deletes the item's local file when a path is set; a blank path is skipped.
     */
    private void deleteCurrentFile()
    {
        if( currentDownload == null ) return;

        String path = currentDownload.filePath;
        if( !StringUtils.isBlank( path ) )
        {
            File f = new File( path );
            f.delete();
        }
    }

    /**
     * Without a network the item is paused back into the queue with isActive kept, and the
     * connectivity receiver resumes it later. With a network, it is retried only while active: on
     * the first failure of a file name it is saved with status 5; on the next failure its file is
     * deleted and it is offered back into the queue.
     */
    private void handleDownloadFailed()
    {

        if( currentDownload == null ) return;

        if( !hasNetwork( this ) )
        {
            actionPause(true, 2, false);
        }
        else if( isActive )
        {
            if( retrying() )
            {
                currentDownload.downloadStatus = 5;
                queue().save( currentDownload );
                broadCastDownloadChange( currentDownload.courseId, currentDownload.lectureId, currentDownload.fileId, currentDownload.downloadStatus );
            }
            else
            {
                deleteCurrentFile();
                queue().offer( currentDownload );
            }

            actionContinue();
        }
    }


    /**
     * The status sent to clients follows the queue status in preferences: 2 stays 2, and anything
     * else is sent as 3.
     */
    private void handleDownloadStopped()
    {
        if( currentDownload == null ) return;
        int status = ( P.downloads().queueStatus() == 2 ) ? 2 : 3;
        broadCastDownloadChange( currentDownload.courseId, currentDownload.lectureId, currentDownload.fileId, status );

        // Only for queue status 3 is the partial file deleted, the service stopped and
        // currentDownload cleared; otherwise the item stays as current.
        if( P.downloads().queueStatus() == 3 )
        {
            ContentFileManager manager = ContentFileManager.getInstance( this );
            ZoneDownloadReqData item = currentDownload;
            manager.deleteFile( item.filePath );

            stopForeground();
            stopSelfSafe();
            currentDownload = null;
        }
    }


    /**
     * A progress of zero or less shows an indeterminate bar; the notification carries pause and
     * stop buttons because the builder is made pauseable.
     */
    private void notifyProgress(String title, String message, int max, int progress)
    {
        Intent notificationIntent = new Intent(this, DownloadQueueActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0 );

        Notification notification = initNotificationBuilder(true)
                .setContentTitle(title)
                .setContentText(message)
                .setProgress(max, progress, progress <= 0)
                .setContentIntent(contentIntent)
                .build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    /**
     * Builds the notification given to startForeground; FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent for the same activity intent.
     */
    private Notification notifyStart( CharSequence title, CharSequence message, boolean pauseable )
    {
        Intent serviceIntent;
        PendingIntent returnPendingIntent;

        serviceIntent = new Intent(this, DownloadQueueActivity.class);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        returnPendingIntent = PendingIntent.getActivity(this, 0, serviceIntent, flags );

        return initNotificationBuilder( pauseable )
                .setContentTitle( title )
                .setContentText( message )
                .setContentIntent( returnPendingIntent )
                .build();
    }


    /**
     * Shown after a pause; the continue button is always added, but only gets a PendingIntent when
     * continuable is true, and the stop button sends ACTION_QUIT.
     */
    private void notifyPause( CharSequence title, CharSequence message, boolean continuable )
    {
        PendingIntent continuePending = null;
        PendingIntent stopPending;

        Intent serviceIntent = new Intent(this, DownloadQueueActivity.class);

        int flags = 0;
        PendingIntent returnPendingIntent = PendingIntent.getActivity(this, 0, serviceIntent, flags);

        if( continuable )
        {
            // Service PendingIntents all use request code 0; they stay distinct because their
            // intents differ by action.
            serviceIntent = new Intent(this, DownloadQueueService.class);
            serviceIntent.setAction(ACTION_CONTINUE);
            continuePending = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        serviceIntent = new Intent(this, DownloadQueueService.class);
        serviceIntent.setAction(ACTION_QUIT);
        stopPending = PendingIntent.getService(this, 0, serviceIntent, 0);

        Notification notification;
        notification = new NotificationCompat.Builder(this, "default-channel")
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.ic_media_pause)
                .addAction(android.R.drawable.ic_media_play, getText( R.string.action_continue ), continuePending) // #0
                .addAction(android.R.drawable.ic_delete, getText( R.string.action_stop ), stopPending) // #1
                .setContentIntent(returnPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    /**
     * Shared base for the progress and start notifications: ongoing, with a stop button sending
     * ACTION_QUIT, plus a pause button when pauseable.
     */
    private NotificationCompat.Builder initNotificationBuilder(boolean pauseable)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default-channel")
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        Intent serviceIntent;
        PendingIntent pausePending = null;
        PendingIntent stopPending;

        if( pauseable )
        {
            serviceIntent = new Intent(this, DownloadQueueService.class);
            serviceIntent.setAction(ACTION_PAUSE);
            pausePending = PendingIntent.getService(this, 0, serviceIntent, 0);
            builder.addAction(android.R.drawable.ic_media_pause, getText(R.string.action_pause), pausePending);
        }

        serviceIntent = new Intent(this, DownloadQueueService.class);
        serviceIntent.setAction(ACTION_QUIT);
        stopPending = PendingIntent.getService(this, 0, serviceIntent, 0);
        builder.addAction(android.R.drawable.ic_delete, getText(R.string.action_stop), stopPending);

        return builder;
    }


    /**
     * Foreground notification titled with the app name, used while no item is being downloaded.
     */
    private void startForegroundDummy(String msg) { startForeground( getString( R.string.app_name ), msg, false ); }


    private void startForegroundCurrent(ZoneDownloadReqData item)
    {
        startForeground( item.lectureName, item.downloadMsg, true );
    }


    private void startForeground(CharSequence title, CharSequence msg, boolean pauseable)
    {
        int id = NOTIFICATION_ID;
        // Every foreground notification uses NOTIFICATION_ID, so it replaces whatever notification
        // was shown before.
        startForeground(id, notifyStart(title, msg, pauseable));
        isForeground = true;
    }

    /**
     * Besides removing the notification, this stops the remote transfer, so any call ends a
     * running download.
     */
    private void stopForeground()
    {
        stopForeground(true);
        try { if( downloadService != null ) downloadService.stopDownload(); } catch( Exception e ) { Timber.e( e ); }
        isForeground = false;
    }


    private void stopSelfSafe()
    {
        // beginBroadcast must always be paired with finishBroadcast; the count tells whether any
        // client is still registered.
        boolean isEmpty = callbacks.beginBroadcast() <= 0;
        callbacks.finishBroadcast();
        selfStopper( isEmpty );
    }


    /**
     * With no clients, it decides to stop when nothing is downloading and nothing is queued; with
     * clients, the earlier decision stays. If inactive, the foreground is dropped either way.
     */
    private void selfStopper( boolean isEmpty )
    {
        if( isEmpty ) isStopping = !queue().isDownloading() && !P.downloads().isQueued();

        if( !isActive ) stopForeground();

        if( isStopping )
        {
            isStopping = true;
            stopForeground();
            stopSelf();
        }
    }


    /**
     * The remote service is started as a foreground service and also bound; since the proxy only
     * arrives in onServiceConnected, commands sent before that bind again.
     */
    private void bindDownloadService()
    {
        if( downloadService == null )
        {
            ContextCompat.startForegroundService(this, new Intent( this, DownloadService3.class) );
            bindService( new Intent(this, DownloadService3.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    private void unbindDownloadService()
    {
        if( downloadService != null )
        {
            // Unbinding and stopping come first; the remote stop and cancel calls follow on the
            // same proxy, then the reference is cleared.
            unbindService( serviceConnection );
            stopService( new Intent(this, DownloadService3.class) );
            try
            {
                downloadService.stopDownload();
                downloadService.cancelAllDownload();
            }
            catch( RemoteException e )
            {
                e.printStackTrace();
            }
            downloadService = null;
        }
    }


    /**
     * The broadcast methods are synchronized because they run on both binder threads and the
     * handler, and one RemoteCallbackList allows only one broadcast at a time.
     */
    private synchronized void broadCastDownloadStarted( String crsCode, String secNo )
    {
        final int N = callbacks.beginBroadcast();
        for( int i = 0; i < N; i++ )
        {
            try
            {
                // The section number is parsed inside the try, but only RemoteException is caught,
                // so a non-numeric section throws out of the loop.
                int sec = Integer.parseInt(secNo);
                callbacks.getBroadcastItem(i).onStarted( crsCode, sec );
            }
            catch( RemoteException e )
            {
                Timber.e( e );
            }
        }
        callbacks.finishBroadcast();
    }


    private synchronized void broadCastDownloadChange( String crsCode, String secNo, int fileId, int actionType )
    {
        final int N = callbacks.beginBroadcast();
        for( int i = 0; i < N; i++ )
        {
            try
            {
                int sec = Integer.parseInt(secNo);
                callbacks.getBroadcastItem(i).onChange( crsCode, sec, fileId, actionType );
            }
            catch( RemoteException e )
            {
                Timber.e( e );
            }
        }
        callbacks.finishBroadcast();
    }


    private synchronized void broadCastDownloadProgress( String crsCode, int secNo, int total, int progress  )
    {
        final int N = callbacks.beginBroadcast();
        for( int i = 0; i < N; i++ )
        {
            try
            {
                callbacks.getBroadcastItem( i ).onProgress( crsCode, secNo, total, progress );
            }
            catch( RemoteException e )
            {
                Timber.e( e );
            }
        }
        callbacks.finishBroadcast();
    }


    /**
     * Binder returned to clients; they register the callbacks that get start, change and progress
     * events.
     */
    private final IBinder binder = new IDownloadQueueService.Stub()
    {
        @Override
        public boolean registerCallback(IDownloadQueueServiceCallback cb)
        {
            return callbacks.register( cb );
        }

        @Override
        public boolean unregisterCallback(IDownloadQueueServiceCallback cb)
        {
            return callbacks.unregister( cb );
        }
    };


    @Override
    public IBinder onBind(Intent intent) { return binder; }


    /**
     * After a client unbinds, the handler runs a stop check treating the client list as empty.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        boolean result = super.onUnbind(intent);
        handler.post(() -> selfStopper( true ));
        return result;
    }


    /**
     * @param context Context
     * @return 네트워크 가용 상태 반환
     */
    public boolean hasNetwork( Context context )
    {
        // Scores the active network 2 for Wi-Fi, WiMAX, Ethernet or VPN, 1 for mobile types, and 0
        // for none or others. A score of 1 or more counts when data is allowed, and only 2 when it
        // is not; for example, mobile with data disallowed gives 1 > 1, false.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( connectivityManager == null ) return false;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        int netValue = 0;

        if( networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected() )
        {
            netValue = 0;
        }
        else
        {
            switch( networkInfo.getType() )
            {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_VPN:
                    netValue = 2;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    netValue = 1;
                    break;

                default:
                    netValue = 0;
                    break;
            }
        }

        return dataAllowed() ? netValue > 0 : netValue > 1;
    }

    // check available network
    private BroadcastReceiver onNetworkChange = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                boolean previous = hasNetwork;
                hasNetwork = hasNetwork( context );

                // Acts only while active: regaining a network resets the retry state and restarts
                // the queue, and losing it shows a debug toast.
                if( isActive )
                {
                    if( hasNetwork && !previous )
                    {
                        retryReset();
                        startDownloadQueueDelayed();
                    }
                    else if( !hasNetwork )
                    {
                        showDebugToastAsync( "네트워크 오류" );
                    }
                }
            }
        }
    };


    /**
     * Puts currentUrl back to its reset value, so the next dequeue of the same file name counts as
     * a first attempt again.
     */
    private void retryReset() { currentUrl = ""; }


    /**
     * Returns true when no item is current; otherwise true only while currentUrl still holds the
     * current file name.
     */
    private boolean retrying()
    {
        return currentDownload != null ? currentUrl.equals( currentDownload.fileName ) : true;
    }


    /**
     * Only code 1 triggers the toast; the message falls back to FAIL when none is given.
     */
    private void debugToastIfFail( String action, int code, String message )
    {
        if( code == 1 ) showDebugToastAsync( String.format( "%s(%s)", action, message == null ? "FAIL" : message ) );
    }


    /**
     * Toast shown from a task posted to the handler, so callbacks on binder threads can trigger
     * it.
     */
    private class AsyncToast implements Runnable
    {
        private CharSequence message;

        AsyncToast( CharSequence message )
        {
            this.message = message;
        }

        @Override
        public void run()
        {
            Toast.makeText( DownloadQueueService.this, message, Toast.LENGTH_SHORT ).show();
        }
    }

    private void showDebugToastAsync( CharSequence value )
    {
        // Toasts appear only when App.debuggable is set.
        if( App.debuggable ) handler.post( new AsyncToast(value) );
    }




    /**
     * Accessor to start enqueue the videos.
     *
     * @param context Subclass of Context
     * @param li      LectureListItem
     * @param lis     SectionListItems
     */
    public static void actionEnqueue( Context context, final LectureListItem li, final SectionListItems lis )
    {
        Intent serviceIntent = new Intent( context, DownloadQueueService.class );
        serviceIntent.setAction( ACTION_ENQUEUE );
        serviceIntent.putExtra( ARGS_LECTURE, li );
        serviceIntent.putExtra( ARGS_SECTIONS, lis );
        // startForegroundService requires the service to call startForeground soon after, which
        // onStartCommand does before handling the action.
        ContextCompat.startForegroundService(context, serviceIntent );
    }


    /**
     * Accessor to start download queue
     *
     * @param context Any subclass of Context
     */
    static public void actionStart(Context context)
    {
        Intent serviceIntent = new Intent(context, DownloadQueueService.class);
        serviceIntent.setAction(ACTION_START);
        ContextCompat.startForegroundService(context, serviceIntent);
    }


    /**
     * Accessor to pause download
     *
     * @param context Any subclass of Context
     */
    static public void actionPause(Context context)
    {
        Intent serviceIntent = new Intent(context, DownloadQueueService.class);
        serviceIntent.setAction(ACTION_PAUSE);
        ContextCompat.startForegroundService(context, serviceIntent);
    }


    /**
     * Accessor to continue download queue
     *
     * @param context Any subclass of Context
     */
    static public void actionContinue(Context context)
    {
        Intent serviceIntent = new Intent(context, DownloadQueueService.class);
        serviceIntent.setAction(DownloadQueueService.ACTION_CONTINUE);
        ContextCompat.startForegroundService(context, serviceIntent);
    }


    /**
     * Accessor to stop selected downloading lecture
     *
     * @param context Any subclass of Context
     * @param li      LectureListItem to stop
     * @param lis     List of SectionListItem to stop
     */
    static public void actionStop(Context context, LectureListItem li, SectionListItems lis)
    {
        Intent serviceIntent = new Intent(context, DownloadQueueService.class);
        serviceIntent.setAction(ACTION_STOP);
        serviceIntent.putExtra( ARGS_LECTURE, li );
        serviceIntent.putExtra( ARGS_SECTIONS, lis );
        ContextCompat.startForegroundService(context, serviceIntent);
    }


    /**
     * Accessor to stop/quit download queue/service
     *
     * @param context Any subclass of Context
     */
    static public void actionQuit(Context context)
    {
        Intent serviceIntent = new Intent( context, DownloadQueueService.class );
        serviceIntent.setAction(ACTION_QUIT);
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    /**
     * Builds the completion event URL from the lecture and section rows in the constructor; if a
     * lookup or URL build throws, the URL stays null and call() returns null without making a
     * request.
     */
    private static class NotifyDownloadComplete extends NetTextTask
    {
        NotifyDownloadComplete( String mbrNo, String crsCode, String secNo )
        {
            String url;
            try
            {
                int sec = Integer.parseInt( secNo );
                Database db = App.db();
                url = UrlHelper.getCrsDownloadEventUrl( db.lectureList().selectByCourse( mbrNo, crsCode ),
                        db.sectionList().selectByCourseSection( mbrNo, crsCode, sec ) );
            }
            catch( Exception e )
            {
                Timber.e( e );
                url = null;
            }

            this.requestUrl = url;
        }

        @Override
        public StringBuilder call()
        {
            return requestUrl != null ? super.call() : null;
        }
    }
}
