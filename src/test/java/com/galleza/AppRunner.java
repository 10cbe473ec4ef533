package com.galleza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part of running the app under Robolectric, as Android does it: gives the device its
 * id, creates the manifest's content providers, delivers the launcher intent to the manifest's
 * launcher activity, runs the main looper, and follows each activity the app starts or finishes:
 * one task, whose bottom screen is its root, CLEAR_TOP and SINGLE_TOP as the system applies them,
 * and results handed back to the screen that asked. It runs the app's own services (see
 * {@link Host}). It prints each screen and each dialog shown and saves a PNG of each. It answers
 * no dialog; only {@link #answerPermissions(boolean)} stands for the user's answer to the system's
 * permission request.
 */
public final class AppRunner {

    /** Looper time of one step, and of looper time without anything new before a run ends. */
    private static final Duration STEP = Duration.ofMillis(100), QUIET = Duration.ofSeconds(5);
    /** This device's Settings.Secure.ANDROID_ID, the same on every run, as a phone keeps its own. */
    private static final String ANDROID_ID = "5f2c8e1a9b3d7046";

    /** One activity of the task: pending until created (the lower intents of startActivities). */
    private static final class Entry {
        final Intent intent;
        /** The screen that started this one for a result, and its request code. */
        final Entry caller;
        final int requestCode;
        ActivityController<? extends Activity> controller;
        boolean paused, stopped;
        ShadowActivity.PermissionsRequest request;
        /** What comes with the next show: a new intent (SINGLE_TOP), a result of a screen it started. */
        Intent newIntent;
        Runnable result;

        Entry(Intent intent, Entry caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    private final File screens;
    private final List<Entry> task = new ArrayList<>();
    private final List<Dialog> dialogsSeen = new ArrayList<>();
    private final List<String> startedScreens = new ArrayList<>();
    private int shots;

    /**
     * @param screens folder for the PNGs, or null for none
     */
    public AppRunner(File screens) {
        this.screens = screens;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        host.active = true;
    }

    /** The activity on top of the task, or null once the app has ended. */
    public Activity top() {
        return task.isEmpty() || task.get(task.size() - 1).controller == null
                ? null : task.get(task.size() - 1).activity();
    }

    /** Creates the providers, then delivers the launcher intent; returns the launcher activity. */
    public Activity launch() throws Exception {
        JobTestBase.startManifestProviders(app);
        final PackageManager pm = app.getPackageManager();
        final Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
        if (launcher == null) throw new IllegalStateException("the manifest names no launcher activity");
        final Entry entry = new Entry(launcher, null, -1);
        task.add(entry);
        show(entry);
        return entry.activity();
    }

    /**
     * An intent from outside the app (a link a browser hands on): resolved through the package
     * manager and started on top of the task, as the system does.
     */
    public void open(Intent intent) throws Exception {
        start(List.of(new IntentForResult(intent, -1)));
    }

    /**
     * Runs the main looper (and lets the app's threads run) until nothing new has happened for
     * {@link #QUIET} of looper time, or the app has ended.
     */
    public void runUntilQuiet() throws Exception {
        final long[] quiet = {0};
        run(() -> quiet[0] >= QUIET.toMillis(), quiet);
        if (task.isEmpty()) System.out.println("app ended");
    }

    /** Runs the app as {@link #runUntilQuiet()} does until the condition holds. */
    public void runUntil(String what, BooleanSupplier condition) throws Exception {
        if (!run(condition, new long[1])) throw new AssertionError("timed out waiting for " + what);
    }

    private boolean run(BooleanSupplier done, long[] quiet) throws Exception {
        final long end = System.currentTimeMillis() + 120_000;
        do {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Thread.sleep(60);
            quiet[0] = step() ? 0 : quiet[0] + STEP.toMillis();
        } while (!task.isEmpty() && !done.getAsBoolean());
        return done.getAsBoolean();
    }

    /**
     * The user's answer to the system's permission request of the top activity: the result is
     * delivered, then the activity resumes, as Android does when its permission screen closes.
     */
    public void answerPermissions(boolean grant) {
        final Entry top = task.get(task.size() - 1);
        if (top.request == null) throw new IllegalStateException("no permission request to answer");
        final String[] permissions = top.request.requestedPermissions;
        if (grant) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        final int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        top.activity().onRequestPermissionsResult(top.request.requestCode, permissions, results);
        top.controller.resume();
        top.paused = false;
    }

    /** The user leaves the app (home) and comes back to it: the top screen stops, then shows again. */
    public void leaveAndReturn() throws Exception {
        final Entry top = task.get(task.size() - 1);
        stop(top);
        show(top);
    }

    /** The class names of the app's screens that have been started since the launch, in order. */
    public List<String> startedScreens() {
        return startedScreens;
    }

    /** Ends every activity and service still alive, as the system does when the process goes. */
    public void close() {
        for (int i = task.size() - 1; i >= 0; i--) destroy(task.get(i));
        task.clear();
        host.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** One look at what the app did in the last step; returns whether anything new happened. */
    private boolean step() throws Exception {
        boolean changed = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialogsSeen.contains(dialog)) continue;
            dialogsSeen.add(dialog);
            System.out.println("dialog: " + dialog.getClass().getSimpleName() + " " + texts(dialog.getWindow().getDecorView()));
            if (dialog.isShowing() && top() != null)
                save(top().getClass().getSimpleName() + "-" + dialog.getClass().getSimpleName(), top(), dialog);
            changed = true;
        }
        final Entry top = task.isEmpty() ? null : task.get(task.size() - 1);
        if (top != null && top.controller != null) {
            final ShadowActivity.PermissionsRequest request = shadowOf(top.activity()).getLastRequestedPermission();
            if (request != null && request != top.request) {
                top.request = request;
                System.out.println("dialog: system permission request " + Arrays.toString(request.requestedPermissions));
                // the system's permission screen covers the activity
                if (!top.paused) top.controller.pause();
                top.paused = true;
                changed = true;
            }
        }
        // A finishing screen pauses first: what it starts then (in onPause) comes next.
        final List<Entry> finished = new ArrayList<>();
        for (Entry entry : task) {
            if (entry.controller == null || !entry.activity().isFinishing()) continue;
            System.out.println("finished: " + entry.activity().getClass().getName());
            pause(entry);
            finished.add(entry);
        }
        final List<IntentForResult> started = new ArrayList<>();
        // Robolectric keeps them for the whole app, newest first; the system's permission screen
        // is reported above
        final ShadowActivity any = top != null ? shadowOf(top.activity()) : null;
        for (IntentForResult s; any != null && (s = any.getNextStartedActivityForResult()) != null; )
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction())) started.add(0, s);
        shadowOf(app).clearNextStartedActivities();
        if (!finished.isEmpty()) {
            final boolean topFinished = finished.contains(top);
            task.removeAll(finished);
            for (Entry entry : finished) {
                if (entry.caller == null || !task.contains(entry.caller)) continue;
                final int code = shadowOf(entry.activity()).getResultCode();
                final Intent data = shadowOf(entry.activity()).getResultIntent();
                entry.caller.result = () -> shadowOf(entry.caller.activity()).callOnActivityResult(entry.requestCode, code, data);
            }
            if (topFinished && started.isEmpty() && !task.isEmpty()) show(task.get(task.size() - 1));
            changed = true;
        }
        if (!started.isEmpty()) {
            start(started);
            changed = true;
        }
        for (Entry entry : finished) destroy(entry);
        return host.step() || changed;
    }

    /**
     * The intents started in one step: the last goes on top and is created; the others wait
     * below it, as the lower intents of startActivities do until their turn comes. CLEAR_TASK
     * empties the task first; CLEAR_TOP finishes the screens above an earlier instance of the
     * same screen and, with SINGLE_TOP, hands that one the intent instead of a new instance.
     */
    private void start(List<IntentForResult> intents) throws Exception {
        final Entry previous = task.isEmpty() ? null : task.get(task.size() - 1);
        final List<Entry> cleared = new ArrayList<>();
        Entry front = null;
        for (IntentForResult started : intents) {
            final Intent intent = started.intent;
            if (intent.getComponent() == null && intent.resolveActivity(app.getPackageManager()) != null)
                intent.setComponent(intent.resolveActivity(app.getPackageManager()));
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("screen: (outside the app) " + intent);
                continue;
            }
            startedScreens.add(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                cleared.addAll(task);
                task.clear();
            }
            Entry same = null;
            for (Entry entry : task) if (entry.intent.getComponent().equals(intent.getComponent())) same = entry;
            final boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            final boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (same != null && (clearTop || singleTop && same == task.get(task.size() - 1))) {
                while (task.get(task.size() - 1) != same) cleared.add(task.remove(task.size() - 1));
                if (singleTop) {
                    same.newIntent = intent;
                    front = same;
                    continue;
                }
                cleared.add(task.remove(task.size() - 1));
            }
            front = new Entry(intent, started.requestCode >= 0 ? previous : null, started.requestCode);
            task.add(front);
        }
        if (front == null) return;
        if (previous != null && previous.controller != null && previous != front) pause(previous);
        show(front);
        for (int i = cleared.size() - 1; i >= 0; i--) {
            if (cleared.get(i).controller == null) continue;
            System.out.println("finished: " + cleared.get(i).activity().getClass().getName());
            destroy(cleared.get(i));
        }
        if (previous != null && previous.controller != null && task.contains(previous) && previous != front) stop(previous);
    }

    /**
     * Brings the entry to the front: creates it (and no more when it finishes in onCreate, as
     * Android then goes straight to onDestroy), or starts and resumes it again, handing it first
     * a new intent or a result that waits for it.
     */
    private void show(Entry entry) throws Exception {
        for (Entry e : task) if (e.controller != null) shadowOf(e.activity()).setIsTaskRoot(e == task.get(0));
        if (entry.controller == null) {
            @SuppressWarnings("unchecked") final Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(entry.intent.getComponent().getClassName());
            entry.controller = Robolectric.buildActivity(type, entry.intent);
            shadowOf(entry.activity()).setIsTaskRoot(entry == task.get(0));
            entry.controller.create();
            if (entry.activity().isFinishing()) {
                entry.paused = entry.stopped = true;
                System.out.println("screen: " + entry.activity().getClass().getName() + " (finished in onCreate)");
                return;
            }
            entry.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        } else {
            if (entry.stopped) entry.controller.restart();
            if (entry.newIntent != null) entry.controller.newIntent(entry.newIntent);
            if (entry.result != null) entry.result.run();
            entry.newIntent = null;
            entry.result = null;
            if (entry.paused) entry.controller.resume();
        }
        entry.paused = entry.stopped = false;
        System.out.println("screen: " + entry.activity().getClass().getName());
        shadowOf(Looper.getMainLooper()).idle();
        if (!entry.activity().isFinishing()) save(entry.activity().getClass().getSimpleName(), entry.activity(), null);
    }

    private static void pause(Entry entry) {
        if (!entry.paused) entry.controller.pause();
        entry.paused = true;
    }

    private static void stop(Entry entry) {
        pause(entry);
        if (!entry.stopped) entry.controller.stop();
        entry.stopped = true;
    }

    private static void destroy(Entry entry) {
        if (entry.controller == null || entry.activity().isDestroyed()) return;
        stop(entry);
        entry.controller.destroy();
    }

    /**
     * The system's side of the app's own services, those its manifest names, while an AppRunner
     * runs: startService creates the service once and hands it onStartCommand; bindService creates
     * it and gives the connection its onBind binder; stopService, or stopSelf of the last start,
     * ends the start; a service neither started nor bound is destroyed. Anything else stays
     * Robolectric's. JobTestBase names it in its {@code @Config(shadows)}.
     */
    @Implements(Instrumentation.class)
    public static class Host extends ShadowInstrumentation {
        private static final class Running {
            ServiceController<? extends Service> controller;
            boolean started;
            int lastStartId;
        }

        private final Map<ComponentName, Running> running = new HashMap<>();
        /** The bind intents of the connections to the app's services. */
        private final Map<ServiceConnection, Intent> bindings = new HashMap<>();
        private boolean active;
        private int startId;

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            final ComponentName name = active ? appService(intent) : null;
            if (name == null) return super.bindService(intent, connection, flags);
            bindings.put(connection, intent);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (bindings.get(connection) == intent)
                    connection.onServiceConnected(name, service(name).controller.get().onBind(intent));
            });
            return true;
        }

        /** The last connection to a service gone, the service hears onUnbind. */
        @Override
        protected void unbindService(ServiceConnection connection) {
            final Intent intent = bindings.remove(connection);
            if (intent == null) {
                super.unbindService(connection);
                return;
            }
            final ComponentName name = appService(intent);
            if (running.containsKey(name) && !bound(name)) running.get(name).controller.get().onUnbind(intent);
            endIfUnused(name);
        }

        private boolean bound(ComponentName name) {
            for (Intent intent : bindings.values()) if (name.equals(appService(intent))) return true;
            return false;
        }

        /** Delivers the services' starts and stops of the last step; returns whether there were any. */
        boolean step() {
            boolean changed = false;
            final Application app = RuntimeEnvironment.getApplication();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                final ComponentName name = appService(intent);
                if (name == null) continue;
                final Running service = service(name);
                service.started = true;
                service.lastStartId = ++startId;
                System.out.println("service: started " + name.getClassName() + " " + intent);
                service.controller.withIntent(intent).startCommand(0, startId);
                changed = true;
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                final Running service = running.get(appService(intent));
                if (service != null) service.started = false;
            }
            for (Running service : running.values()) {
                final ShadowService shadow = shadowOf(service.controller.get());
                final int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (service.started && shadow.isStoppedBySelf() && (id == 0 || id == service.lastStartId)) service.started = false;
            }
            for (ComponentName name : new ArrayList<>(running.keySet())) changed |= endIfUnused(name);
            return changed;
        }

        private Running service(ComponentName name) {
            return running.computeIfAbsent(name, n -> {
                final Running service = new Running();
                try {
                    service.controller = Robolectric.buildService(Class.forName(n.getClassName()).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                System.out.println("service: created " + n.getClassName());
                return service;
            });
        }

        private boolean endIfUnused(ComponentName name) {
            final Running service = running.get(name);
            if (service == null || service.started || bound(name)) return false;
            running.remove(name);
            service.controller.destroy();
            System.out.println("service: destroyed " + name.getClassName());
            return true;
        }

        void close() {
            bindings.clear();
            for (Running service : running.values()) service.started = false;
            for (ComponentName name : new ArrayList<>(running.keySet())) endIfUnused(name);
            active = false;
        }

        /** The app's own service that the intent names, or null. */
        private static ComponentName appService(Intent intent) {
            final Application app = RuntimeEnvironment.getApplication();
            final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            return info == null || !app.getPackageName().equals(info.serviceInfo.packageName) ? null
                    : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
    }

    /** The texts a dialog shows, for the log. */
    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            final String text = ((TextView) view).getText().toString().replace('\n', ' ');
            texts.add(text.length() > 80 ? text.substring(0, 80) + "…" : text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Draws the activity's window, and the dialog's window over it, into screens/NN-name.png. */
    private void save(String name, Activity activity, Dialog dialog) throws IOException {
        if (screens == null) return;
        final View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            final Window window = dialog.getWindow();
            final WindowManager.LayoutParams attrs = window.getAttributes();
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (attrs.dimAmount * 255), 0, 0, 0));
            final View dialogDecor = window.getDecorView();
            final Rect frame = new Rect();
            Gravity.apply(attrs.gravity != 0 ? attrs.gravity : Gravity.CENTER, dialogDecor.getWidth(),
                    dialogDecor.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        final File png = new File(screens, String.format("%02d-%s.png", ++shots, name));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }
}
