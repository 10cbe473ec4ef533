/*
 * Application subclass that stores itself in a static field so other classes can reach shared
 * objects through static getters. It creates the task runner, auth state, device provisioner and
 * both download queues lazily on first request. Background or foreground state comes from the
 * process lifecycle. One OkHttp client with a disk cache is built on demand and also handed to
 * Picasso. onCreate sets up the debug flag, lifecycle observer, theme, notification channels,
 * database, Picasso, the study-time receiver and player settings, in that order.
 */
package com.galleza;

import android.content.Intent;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galleza.crypto.Auth;
import com.galleza.crypto.DeviceProvisioner;
import com.galleza.services.StudyTimeReceiver;
import com.galleza.storage.DocumentQueue;
import com.galleza.storage.VideoQueue;
import com.galleza.storage.db.Database;
import com.galleza.tasks.TaskRunner;
import com.galleza.ui.adapters.SectionListAdapter;
import com.galleza.utils.NetworkUtils;
import com.galleza.utils.NotifyChannels;
import com.galleza.utils.PathUtils;
import com.galleza.utils.ThemeUtils;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import kr.ixtevio.lib.zoneplayer.IMGApplication;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import timber.log.Timber;

public class App extends IMGApplication implements LifecycleObserver {
    private static App i;
    public static App i() { return i; }
    /**
     * The platform constructs the application object before calling onCreate, so i() is non-null
     * for any code that runs once the app exists.
     */
    public App() { i = this; }

    public static final String PACKAGE_NAME = "com.galleza.mlearning3";  // 패키지명
    /**
     * Derived from String.hashCode, so it is a fixed int for this package name and can be
     * negative.
     */
    public static final int PACKAGE_ID = PACKAGE_NAME.hashCode();

    /**
     * Starts true and stays true until the first ON_START, so isBackground() reports background
     * before any activity has started.
     */
    private static Boolean appIsBackGround = Boolean.TRUE;

    /**
     * Called through ProcessLifecycleOwner, which is registered in onCreate; ON_STOP comes when
     * the app's last activity stops, ON_START when the first one starts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackground() {  appIsBackGround = true;  }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForeground() {  appIsBackGround = false;  }

    public static boolean isBackground() { return appIsBackGround; }
    public static boolean isForeground() { return !appIsBackGround; }

    private TaskRunner taskRunner;            // Task runner
    private Auth auth;                  // Authorization
    private DeviceProvisioner provisioner;
    private Database db;                // Database
    private VideoQueue downloadVideoQueue;          // Content queue
    private DocumentQueue documentQueue;            // Document queue

    public static boolean debuggable;            //디버그 기능사용여부

    /**
     * Every getter in this group except db() builds its object on first use through the instance
     * set in the constructor, then returns that same object.
     */
    public static TaskRunner taskRunner() { if (i.taskRunner == null) i.taskRunner = new TaskRunner(); return i.taskRunner; }
    public static Auth auth() { if (i.auth == null) i.auth = new Auth(); return i.auth; }
    public static DeviceProvisioner provisioner() { if (i.provisioner == null) i.provisioner = new DeviceProvisioner(i); return i.provisioner; }
    /**
     * The field is assigned in onCreate, so a call made before then returns null.
     */
    public static Database db() { return i.db; }
    public static VideoQueue videoQueue() { if (i.downloadVideoQueue == null) i.downloadVideoQueue = new VideoQueue(); return i.downloadVideoQueue; }
    public static DocumentQueue documentQueue() { if (i.documentQueue == null) i.documentQueue = new DocumentQueue(); return i.documentQueue; }

    public static void openNativeFileExplorer() {
        // On API levels below 25 nothing happens and no other screen is opened.
        if (Build.VERSION.SDK_INT >= 25) {
            Intent intent = new Intent("android.os.storage.action.MANAGE_STORAGE");
            // Needed because the activity is started from the application context, which has no
            // task of its own; without this flag the platform throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.startActivity(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Copies BuildConfig.LOG into debuggable before any other initializer runs.
        setDebuggable();
        // Registers this object so the ON_START and ON_STOP handlers keep appIsBackGround current.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(i);

        //테마 설정 초기화
        ThemeUtils.init(this);
        // updateTheme runs only after init has been given the context.
        ThemeUtils.updateTheme();

        //알림 채널 초기화
        NotifyChannels.init(this);

        //데이터 베이스 초기화
        db = Database.i();

        //피카소 초기화
        initPicasso();

        //공부시간설정 Receiver 초기화
        StudyTimeReceiver.init(this);

        //플레이어 유틸 초기화
        PlayerUtils.init(this);
    }

    /**
     * Built once by getClient and then shared, with its disk cache, by every caller, Picasso
     * included.
     */
    private static OkHttpClient client;

    /**
     * Successful responses pass through unchanged. For any other status the response is logged and
     * returned with its Cache-Control header replaced by no-store.
     */
    private static final Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = chain -> {
        Response originalResponse = chain.proceed(chain.request());
        if (originalResponse.isSuccessful()) {
            return originalResponse;
        } else {
            Timber.e("no-store");
            return originalResponse.newBuilder()
                    .removeHeader("Cache-Control")
                    .header("Cache-Control", "no-store")
                    .build();
        }
    };

    public static OkHttpClient getClient() {
        // Built on the first call only; later calls return the same client.
        if (client == null) {
            File cacheDir = new File(PathUtils.getCacheDirPath());
            // The cache is limited to 10 * 1024 * 1024 = 10,485,760 bytes, in the directory
            // PathUtils reports.
            Cache cache = new Cache(cacheDir, 10 * 1024 * 1024);
            client = new OkHttpClient.Builder()
                    .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
                    .cache(cache)
                    .build();
        }
        return client;
    }

    private void initPicasso() {
        OkHttpClient client = getClient();
        // Picasso fetches images through the shared client, so image requests use the same cache
        // and interceptor.
        OkHttp3Downloader downloader = new OkHttp3Downloader(client);
        Picasso picasso = new Picasso.Builder(this)
                .indicatorsEnabled(false)
                .downloader(downloader)
                .build();
        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
        // Must run before any Picasso.get() or with() call; once a default instance exists,
        // Picasso throws instead of replacing it.
        Picasso.setSingletonInstance(picasso);
    }

    public void setDebuggable() {
        debuggable = BuildConfig.LOG;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the database obtained in onCreate. The platform invokes onTerminate only in
        // emulated processes, never on a production device.
        Database.close();
    }


    /**
     * Uses the application instance as the context for the network check.
     */
    public static boolean hasNetwork() { return NetworkUtils.hasNetwork(App.i()); }

    /**
     * Holds whichever adapter was last passed to putSectionListAdapter, or null before the first
     * call.
     */
    private static SectionListAdapter sectionListAdapter;
    public static SectionListAdapter getSectionListAdapter() {  return  sectionListAdapter; }
    public static void putSectionListAdapter(SectionListAdapter adapter) { sectionListAdapter = adapter; }

}
