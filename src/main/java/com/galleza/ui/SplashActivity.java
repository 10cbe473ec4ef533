/*
 * Starts the app. It records any deep-link URI and push "actionType" extra, then either routes at
 * once for a logged-in user or shows a splash image and spinner and waits for a resume. Each
 * resume before booting either posts assertPermissions, at once for a deep link or debuggable
 * build and after BOOT_DELAY otherwise, or shows the EULA dialog, whose accept button stores the
 * version and calls assertPermissions itself. Once storage permissions are granted, bootLoad runs
 * AutoProvisionAsync in the background, and its completion leads to an emulator check and then to
 * load, which starts the next screen and finishes. The showingPermissionDialog flag keeps
 * permission dialogs from stacking over repeated calls.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.galleza.App;
import com.galleza.R;
import com.galleza.crypto.MessageDigestEngine;
import com.galleza.data.compatibility.AppUpdater;
import com.galleza.data.parsers.BadgesXmlParser;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.LoginExecutor;
import com.galleza.services.DocumentDownloadService;
import com.galleza.services.FCMMessagingService;
import com.galleza.storage.pref.P;
import com.galleza.ui.dialogs.EULADialogFragment;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.PathUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.ProgressView;
import com.framgia.android.emulator.EmulatorDetector;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The Activity that shows the splash logo, asks for the needed permissions and boots the app.
 */
public class SplashActivity extends AppCompatActivity implements EULADialogFragment.OnEULADialogFragmentListener {

    /**
     * The storage read and write permissions, requested together and checked one by one in
     * checkPermissions.
     */
    private static final String[] allPermissions;

    static {
        ArrayList<String> permissions = new ArrayList<String>();

        permissions.add(READ_EXTERNAL_STORAGE);
        permissions.add(WRITE_EXTERNAL_STORAGE);

        allPermissions = permissions.toArray(new String[permissions.size()]);
    }

    private static final int BOOT_DELAY = 1500;
    /**
     * Created while the activity is constructed on the main thread, so its posted callbacks run
     * there.
     */
    final Handler handler = new Handler();

    /**
     * Deep-link data from the launching intent; when it is non-null the boot delay is skipped, and
     * load may route it to UrlSchemeActivity.
     */
    private Uri browserUrl;
    private String actionType;
    private ProgressView progress;
    /** Set once the boot has begun: every boot ends by finishing the splash. */
    private boolean booting;

    /**
     * REQUEST_PERMISSIONS tags the permission request so that onRequestPermissionsResult can
     * ignore other results.
     */
    private static final int REQUEST_PERMISSIONS = 1, REQUEST_GOOGLE_PLAY_SERVICES = 1947;
    /**
     * A single Runnable instance, so removeCallbacks in onPause cancels exactly what
     * onResumeFragments posted.
     */
    private final Runnable onRunAsync = this::assertPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.splash_activity);

        initViews();

        final Intent intent = getIntent();

        browserUrl = intent.getData();
        actionType = intent.getStringExtra("actionType");

        // A logged-in user goes straight to load(false), which skips the EULA, permission and
        // provisioning steps in this call.
        if(App.auth().isLoggedIn() == true)
            load(false);
        else {
            final Pair<Boolean, Boolean> results = checkPermissions();
            // A null first element counts as not granted.
            boolean allGood = results.first != null ? results.first : false;

            // The random splash image is set only when the EULA and the permissions are both
            // already in place; otherwise the layout's own image stays.
            if(eulaAccepted() && allGood) {
                ImageView splashImg = (ImageView) findViewById(R.id.splash);
                ViewDimension.setSize(splashImg, 980, 560);
                splashImg.setImageResource(getSplashBackground());
            }

            progress = (ProgressView) findViewById(R.id.progress);
            progress.setRefreshing(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the spinner on returning to the foreground unless the view is already shown.
        if(progress.isShown() == false)
            progress.setRefreshing(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        progress.setRefreshing(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A boot still waiting is posted again by the next resume.
        handler.removeCallbacks(onRunAsync);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Once booting is set, later resumes post nothing, so the boot starts once.
        if(booting)
            return;
        if(eulaAccepted()) {
            // A deep link or a debuggable build starts at once; any other launch waits BOOT_DELAY,
            // 1500 ms, which keeps the splash on screen for that time.
            if(browserUrl != null || App.debuggable)
                handler.post(onRunAsync);
            else
                handler.postDelayed(onRunAsync, BOOT_DELAY);
        } else
            DialogUtils.showEULADialog(this);
    }


    private void initViews() {
        final TextView appVersionView = (TextView) findViewById(R.id.app_version);
        appVersionView.setVisibility(View.INVISIBLE);
    }

    private boolean eulaAccepted() {
        // Accepted when the stored EULA version is at least the current one; for example, stored 3
        // against current 3 passes, and stored 2 against 3 does not.
        return P.settings().getEULAVersion() >= P.settings().getEULACurrent() ? true : false;
    }


    @Override
    public void onEULAAcceptClicked(EULADialogFragment f) {
        // Recording the current version makes eulaAccepted true from now on; the dialog is then
        // removed and the permission step starts directly instead of waiting for a resume.
        P.settings().putEULAVersion(P.settings().getEULACurrent());
        final FragmentManager fragMgr = getSupportFragmentManager();
        fragMgr.beginTransaction().remove(f).commit();
        assertPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if(resultCode == Activity.RESULT_OK) {
                    // The push service starts only when the Play services request returned
                    // RESULT_OK.
                    FCMMessagingService.start(this);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void checkPreConditionNetwork() {
        // Starts the push service, then begins the boot.
        FCMMessagingService.start(this);
        bootLoad();
    }

    public void bootLoad() {
        // Set before the background task starts, so a resume during provisioning does not post a
        // second boot.
        booting = true;
        // If the "mltests" user is not provisioned, an ID and a password are set first (the
        // password being the SHA-256 hex of a fixed string) and the task is told to provision.
        // Otherwise the task only caches data.
        if(App.provisioner().isNotProvisionedForUser("mltests")) {
            String shot = MessageDigestEngine.sha256AsHex("TEST_ACCOUNT_PASSWORD");
            App.auth().setUserPW(shot);
            App.auth().setUserID("mltests");
            new AutoProvisionAsync(this, true).execute();
        } else
            new AutoProvisionAsync(this, false).execute();
    }

    private void loadSafe(boolean fullLoad) {
        // On an emulator an alert closes the activity; on a device loading continues with
        // load(fullLoad).
        EmulatorDetector.with(this)
                .setDebug(false)
                .detect(isEmulator -> {
                    if(isEmulator) {
                        DialogUtils.showAlertDialogAndKillActivity(this, R.string.msg_unsupported_device);
                    } else {
                        load(fullLoad);
                    }
                });
    }

    private void load(boolean fullLoad) {
        // Both calls through loadSafe pass true; the logged-in path in onCreate is the only one
        // that skips this init.
        if(fullLoad)
            App.provisioner().init("mltests");

        DocumentDownloadService.downloadNextAsync();

        // Routing order: a push action first, then a URL the scheme activity can handle, otherwise
        // the normal start screens.
        if(StringUtils.isNotBlank(actionType)) {
            FCMSchemeActivity.show(this, getIntent().getExtras());
            // Removes the extra from the launching intent once it has been handed on.
            getIntent().removeExtra("actionType");
        } else if(UrlSchemeActivity.canHandle(browserUrl)) {
            UrlSchemeActivity.show(this, browserUrl);
        } else {
            final Intent introActivity = IntroActivity.getIntent(this, true);
            // The intro screen, when present, goes last so it opens on top of the main screen.
            // With an intro intent, arrSize is 2 and the array holds [main, intro], and back from
            // the intro returns to main. Without one, arrSize is 1.
            final int arrSize = 1 + (introActivity != null ? 1 : 0);
            final Intent[] destinationIntentsArray = new Intent[arrSize];
            if(introActivity != null)
                destinationIntentsArray[arrSize - 1] = introActivity;

            // Slot 0 holds the paid lecture list for a logged-in paid user, the free list for a
            // logged-in free user, and the login screen otherwise.
            if(App.auth().isLoggedIn() == true && App.auth().isPaidUser() == true)
                destinationIntentsArray[0] = LecturesPaidActivity.getIntent(this);
            else if(App.auth().isLoggedIn() == true && App.auth().isPaidUser() == false)
                destinationIntentsArray[0] = LecturesFreeActivity.getIntent(this);
            else
                destinationIntentsArray[0] = LoginActivity.getIntent(this);

            startActivities(destinationIntentsArray);
        }

        // Runs after every branch, so the splash is never left in the back stack once load has
        // run.
        finish();
    }

    private static final class AutoProvisionAsync extends LoginExecutor {

        /**
         * A weak reference, so the background task does not keep a closed activity in memory;
         * onPostCall skips the UI work once it is cleared.
         */
        private final WeakReference<SplashActivity> refSplash;
        private final boolean doProvision;

        AutoProvisionAsync(SplashActivity splash, boolean doProvision) {
            super(splash, false, false, 7);
            this.refSplash = new WeakReference<>(splash);
            this.doProvision = doProvision;
        }

        @Override
        public Boolean call() {
            AppUpdater.update();
            boolean online = true;
            if(doProvision == true)
                online = super.provisionDevice("mltests");
            if(App.hasNetwork()) {
                if(online == true)
                    online = cacheMyCrs();
                cacheEvents();
            }
            return online;
        }

        @Override
        public void onPostCall(Boolean result) {
            // Calls setLogin(false, false) on every completion, whether or not the activity is
            // still alive.
            App.auth().setLogin(false, false);

            final SplashActivity splash = refSplash.get();
            if(splash != null) {

                // If provisioning was requested and the user is still not provisioned, the error
                // message is shown and its OK button continues to loadSafe(true) anyway; otherwise
                // loading continues directly.
                if(doProvision == true && App.provisioner().isNotProvisionedForUser("mltests"))
                    DialogUtils.safeShow(splash, DialogUtils.initOkCancelDialog(splash, errorMessage,
                            view -> splash.loadSafe(true),
                            false));
                else
                    splash.loadSafe(true);
            }
            super.onPostCall(result);
        }

        private boolean cacheEvents() {
            final String eventsURL = UrlHelper.getEventsUrl();
            final File events = PathUtils.getEvents();
            // The events file is parsed only when the GET succeeded; the same flag is returned to
            // the caller.
            final boolean downloaded = super.httpRequestGet(events, eventsURL);
            if(downloaded)
                new BadgesXmlParser(this).parse(events);
            return downloaded;
        }
    }

    private void assertPermissions() {
        // Below API 23 permissions are granted at install time, so the boot continues without a
        // runtime request.
        if(Build.VERSION.SDK_INT < 23) {
            checkPreConditionNetwork();
            return;
        }

        requestPermissionsRationale();
    }

    /**
     * Returns (allGood, rationale): allGood is false if any permission is denied, and rationale is
     * true if the system asks for an explanation for any denied one. For example, read granted and
     * write denied with a rationale gives (false, true). Below API 23 the result is (true, false).
     */
    private Pair<Boolean, Boolean> checkPermissions() {
        if(Build.VERSION.SDK_INT < 23) {
            return new Pair<Boolean, Boolean>(true, false);
        }

        boolean allGood = true;
        boolean rationale = false;

        for(final String permission : allPermissions) {
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                rationale |= shouldShowRequestPermissionRationale(permission);
                allGood = false;
            }
        }

        return new Pair<Boolean, Boolean>(allGood, rationale);
    }

    /**
     * Set while a permission dialog is up, and cleared by that dialog's button.
     */
    private boolean showingPermissionDialog = false;

    private void requestPermissionsRationale() {
        final Pair<Boolean, Boolean> results = checkPermissions();
        boolean allGood = results.first != null ? results.first : false;
        boolean rationale = results.second != null ? results.second : false;
        if(allGood == false) {
            // When a rationale is due, the explanation dialog comes first: OK requests the
            // permissions and cancel finishes the splash.
            if(rationale == true) {
                showingPermissionDialog = true;
                DialogUtils.safeShow(this, DialogUtils.initOkCancelDialog(this, getString(R.string.msg_need_permissions),
                        view -> {
                            showingPermissionDialog = false;
                            requestPermissions();
                        },
                        view -> finish()));
                return;
            } else if(showingPermissionDialog == false) {
                showingPermissionDialog = true;
                DialogUtils.showPermissionDialog(this, (dialog, which) -> {
                    showingPermissionDialog = false;
                    requestPermissions();
                });
            }
            return;
        }
        // Every permission is granted, so the flow continues to the network step and the boot.
        checkPreConditionNetwork();
    }

    private void requestPermissions() {
        requestPermissions(allPermissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results of other requests are ignored.
        if(requestCode != REQUEST_PERMISSIONS)
            return;
        // Re-queries the permissions instead of reading grantResults. A grant does not start the
        // boot here; it continues from a later assertPermissions call, such as the one
        // onResumeFragments posts when the activity resumes.
        final Pair<Boolean, Boolean> results = checkPermissions();
        boolean allGood = results.first != null ? results.first : false;
        boolean rationale = results.second != null ? results.second : false;
        if(allGood == false && rationale == false && showingPermissionDialog == false) {
            showingPermissionDialog = true;
            // Permissions were denied permanently: offer to open the app's system settings page
            DialogUtils.initOkCancelDialog(this, getString(R.string.msg_need_permissions), view -> {
                showingPermissionDialog = false;
                view.post(() -> {
                    final Uri uri = Uri.fromParts("package", getPackageName(), null);
                    final Intent appDetailsIntent = new Intent();
                    appDetailsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appDetailsIntent.setData(uri);
                    startActivity(appDetailsIntent);
                });
            }, view -> finish()).show();
        }
    }

    @DrawableRes
    private int getSplashBackground() {
        final int[] drawables = new int[]{
                R.drawable.random_loding_text01,
                R.drawable.random_loding_text02,
                R.drawable.random_loding_text03,
                R.drawable.random_loding_text04,

                R.drawable.random_loding_text05,
                R.drawable.random_loding_text06,
                R.drawable.random_loding_text07,
                R.drawable.random_loding_text08,

                R.drawable.random_loding_text10,
                R.drawable.random_loding_text11,
                R.drawable.random_loding_text12,
                R.drawable.random_loding_text13,

                R.drawable.random_loding_text14,
                R.drawable.random_loding_text15,
                R.drawable.random_loding_text16,
                R.drawable.random_loding_text17,

                R.drawable.random_loding_text18,
                R.drawable.random_loding_text19,
                R.drawable.random_loding_text20
        };

        // Picks an image from the clock: the milliseconds modulo the 19 entries give an index from
        // 0 to 18. For example, a clock value of 1000 gives 1000 % 19 = 12, the thirteenth entry,
        // random_loding_text14.
        final long wasteDuration = System.currentTimeMillis();
        final int randomPos = (int) (wasteDuration % drawables.length);
        final int randomBgResource = drawables[randomPos];

        return randomBgResource;
    }

}
