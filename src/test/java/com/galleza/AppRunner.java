package com.galleza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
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
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of running the app under Robolectric, as Android does it: creates the manifest's
 * content providers, delivers the launcher intent to the manifest's launcher activity, runs the
 * main looper, and follows each activity the app starts or finishes. It prints each screen and
 * each dialog shown and saves a PNG of each. It answers no dialog; only
 * {@link #answerPermissions(boolean)} stands for the user's answer to the system's permission
 * request.
 */
public final class AppRunner {

    /** Looper time of one step, and of looper time without anything new before a run ends. */
    private static final Duration STEP = Duration.ofMillis(100), QUIET = Duration.ofSeconds(5);

    /** One activity of the task: pending until created (the lower intents of startActivities). */
    private static final class Entry {
        final Intent intent;
        ActivityController<? extends Activity> controller;
        boolean paused, stopped;
        ShadowActivity.PermissionsRequest request;

        Entry(Intent intent) {
            this.intent = intent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens;
    private final List<Entry> task = new ArrayList<>();
    private final List<Dialog> dialogsSeen = new ArrayList<>();
    private int shots;

    /**
     * @param screens folder for the PNGs, or null for none
     */
    public AppRunner(File screens) {
        this.screens = screens;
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
        final Entry entry = new Entry(launcher);
        task.add(entry);
        show(entry);
        return entry.activity();
    }

    /**
     * Runs the main looper (and lets the app's threads run) until nothing new has happened for
     * {@link #QUIET} of looper time, or the app has ended.
     */
    public void runUntilQuiet() throws Exception {
        final long end = System.currentTimeMillis() + 120_000;
        long quiet = 0;
        while (!task.isEmpty() && quiet < QUIET.toMillis() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Thread.sleep(60);
            quiet = step() ? 0 : quiet + STEP.toMillis();
        }
        if (task.isEmpty()) System.out.println("app ended");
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

    /** Ends every activity still alive, as the system does when the process goes. */
    public void close() {
        for (int i = task.size() - 1; i >= 0; i--) destroy(task.get(i));
        task.clear();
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
        final List<Intent> started = new ArrayList<>();
        // Robolectric hands out the newest first; the system's permission screen is reported above
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) started.add(0, intent);
        if (!started.isEmpty()) {
            start(started);
            changed = true;
        }
        for (int i = task.size() - 1; i >= 0; i--) {
            final Entry entry = task.get(i);
            if (entry.controller == null || !entry.activity().isFinishing()) continue;
            System.out.println("finished: " + entry.activity().getClass().getName());
            pause(entry);
            task.remove(i);
            if (i == task.size() && !task.isEmpty()) show(task.get(task.size() - 1));
            destroy(entry);
            changed = true;
        }
        return changed;
    }

    /**
     * The intents started in one step: the last goes on top and is created; the others wait
     * below it, as the lower intents of startActivities do until their turn comes.
     */
    private void start(List<Intent> intents) throws Exception {
        final Entry previous = task.isEmpty() ? null : task.get(task.size() - 1);
        final List<Entry> entries = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent.getComponent() == null && intent.resolveActivity(app.getPackageManager()) != null)
                intent.setComponent(intent.resolveActivity(app.getPackageManager()));
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("screen: (outside the app) " + intent);
                continue;
            }
            entries.add(new Entry(intent));
        }
        if (entries.isEmpty()) return;
        if (previous != null && previous.controller != null) pause(previous);
        final List<Entry> cleared = new ArrayList<>();
        if ((entries.get(0).intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            cleared.addAll(task);
            task.clear();
        }
        task.addAll(entries);
        show(entries.get(entries.size() - 1));
        for (int i = cleared.size() - 1; i >= 0; i--) {
            if (cleared.get(i).controller == null) continue;
            System.out.println("finished: " + cleared.get(i).activity().getClass().getName());
            destroy(cleared.get(i));
        }
        if (previous != null && previous.controller != null && task.contains(previous)) stop(previous);
    }

    /** Brings the entry to the front: creates it, or starts and resumes it again. */
    private void show(Entry entry) throws Exception {
        if (entry.controller == null) {
            @SuppressWarnings("unchecked") final Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(entry.intent.getComponent().getClassName());
            entry.controller = Robolectric.buildActivity(type, entry.intent).setup();
        } else if (entry.stopped) {
            entry.controller.restart().resume();
        } else if (entry.paused) {
            entry.controller.resume();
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
        if (entry.controller == null) return;
        stop(entry);
        entry.controller.destroy();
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
