/*
 * Collects credentials and runs one of three logins: the ID/password form, a fixed free login, or
 * an SNS login done in a web view that reports back through onActivityResult. Form passwords are
 * hashed with SHA-256 before login() sees them. Online logins run through AsyncLoginExecutor,
 * whose hooks show the progress overlay and finish the activity on success; offline logins are
 * checked against stored values. State is kept in App.auth() and P.auth(). bindViews() refills the
 * form on each resume, delayedAsyncLogin may then replay a button click for auto-login, and
 * onPause sends a finishing, logged-in activity to the paid or free lectures screen.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.crypto.DeviceProvisioner;
import com.galleza.crypto.MessageDigestEngine;
import com.galleza.net.downloaders.LoginExecutor;
import com.galleza.storage.pref.P;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.dialogs.MyAlertDialog;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;
import com.galleza.views.ProgressView;

import java.util.Arrays;

/**
 * @description Log-in related views and activities
 */

public final class LoginActivity extends AppCompatActivity {
    private EditText etID, etPW;
    private Button btnGalleza, btnNaver, btnKakao, btnFacebook;

    private CheckBox cbSaveID, cbSavePW;
    private View progressBackground;
    private ProgressView progress;
    /**
     * Length of the last password typed, or of the saved one after bindViews(); it sizes the
     * bullet mask and is passed to the login executor. Zero means no mask.
     */
    private int passwordLength = 0;

    private DeviceProvisioner provisioner;

    /**
     * onActivityResult treats only results with this request code as SNS login replies.
     */
    public static final int REQUEST_CODE_SNS_LOGIN = 497;
    /**
     * Intent extra that must be true for onResume to try an auto-login.
     */
    private static final String EXTRA_AUTO_LOGIN = "autoLogin";

    //region Override base class
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.login_activity);

        provisioner = App.provisioner();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing() limits this to the exit path, so a pause such as opening the SNS web view
        // does not redirect. Every successful login sets the logged-in flag and then calls
        // finish(), which ends up here.
        if (isFinishing() && App.auth().isLoggedIn()) {
            if (App.auth().isPaidUser()) {
                LecturesPaidActivity.show(this);
            } else {
                LecturesFreeActivity.show(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the form is reset from preferences and edits made before
        // leaving the screen are replaced.
        bindViews();

        //
        // If we have all the state prepared to try a login,
        // then post login task based on OAuth or not.
        //
        if (getIntent().getBooleanExtra(EXTRA_AUTO_LOGIN, false) && autoLoginPossible()) {
            // Posting defers the click until the view is attached. The runnable's own flag stops a
            // second resume of this instance from logging in again.
            etID.post(delayedAsyncLogin);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press during a login only cancels it; the screen is left only when
        // safeCancel reports nothing was cancelled.
        boolean canceled = BaseTask.safeCancel(asyncLoginExecutor);
        asyncLoginExecutor = null;
        if (!canceled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (REQUEST_CODE_SNS_LOGIN == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (null != data) {
                    String loginID = data.getStringExtra("loginId");
                    String snsType = data.getStringExtra("snsType");
                    // If either extra is empty, the result is ignored and the form stays as it is.
                    if (!StringUtils.isNullOrEmpty(loginID) && !StringUtils.isNullOrEmpty(snsType)) {
                        App.auth().setOAuth(true);
                        App.auth().setSNSType(snsType);
                        App.auth().setUserID(loginID);
                        // SNS logins store the hash of a fixed literal as the password, the same
                        // literal the free login sends.
                        String PW = MessageDigestEngine.sha256AsHex("<free-login-password>");
                        App.auth().setUserPW(PW);

                        // Arguments map to isAsync true, isGallezaLogin true and passwordLength 0.
                        // Assigning the field lets onBackPressed cancel the task.
                        asyncLoginExecutor = (new AsyncLoginExecutor(this, true, true, 0));
                        asyncLoginExecutor.execute();
                    }
                }
            }
            // SNS request codes never reach super, whatever the result code.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region login
    void login(boolean usingGallezaLogin, String ID, String PW, boolean saveID, boolean savePW) {
        // ID is the plain entered ID and PW the hex digest from getHashedPasswordFromUser or a
        // fixed hash. Blank input returns silently; the form's click listener has already warned
        // about whitespace.
        if (StringUtils.isBlank(ID) || StringUtils.isBlank(PW)) {
            return;
        }

        // Offline handling applies only to form logins. Calls with usingGallezaLogin false always
        // reach the executor branch.
        if (usingGallezaLogin && !App.hasNetwork()) {
            // True means the network alert has already been shown.
            if (onlineLoginNeeded(ID)) {
                return;
            }

            // Offline Log-in, check will be local
            String userID = App.auth().getUserIDWithoutDomain();
            String userPW = P.auth().getUserPW();

            // Both values are compared in stored form: the ID without its domain, and the password
            // as a digest. An untouched bullet mask has already been mapped to the stored digest,
            // so it matches.
            if (ID.equals(userID) && PW.equals(userPW)) {
                App.auth().setLogin(true, true);
                App.auth().setUserID(ID);
                App.auth().setUserPW(PW);
                App.auth().setIDSaveOption(saveID);
                App.auth().setPWSaveOption(savePW);
                App.auth().setOAuth(false);
                App.auth().setSNSType("");

                // finish() leads to onPause, which opens the lectures screen.
                finish();
            } else {
                // Show error
                DialogUtils.showAlertDialog(this, R.string.login_failed);
            }
        } else {
            // Online login, wrap it inside asynctask
            App.auth().setUserID(ID);
            App.auth().setUserPW(PW);
            // Non-form logins leave the save options, OAuth flag and SNS type as they are.
            if (usingGallezaLogin) {
                App.auth().setIDSaveOption(saveID);
                App.auth().setPWSaveOption(savePW);
                App.auth().setOAuth(false);
                App.auth().setSNSType("");
            }

            // passwordLength is whatever the last getHashedPasswordFromUser or bindViews call set.
            asyncLoginExecutor = (new AsyncLoginExecutor(this, false, usingGallezaLogin, passwordLength));
            asyncLoginExecutor.execute();
        }
    }

    /**
     * Turns the field text into the digest to send. Text equal to the bullet mask means the user
     * did not retype, so the stored digest is reused; any other text is hashed and its length
     * remembered. Example: a saved length of 6 shows six bullets, and submitting them returns
     * P.auth().getUserPW(), while typing "abc" sets passwordLength to 3 and returns the hash of
     * "abc".
     */
    private @NonNull
    String getHashedPasswordFromUser(String userPW) {
        String originalPW = P.auth().getUserPW();
        if (userPW.equals(getDottedPassword())) {
            return originalPW;
        } else {
            passwordLength = userPW.length();
            return MessageDigestEngine.sha256AsHex(userPW);
        }
    }

    /**
     * Gives passwordLength copies of U+2022, or an empty string when the length is zero or
     * negative.
     */
    private @NonNull
    String getDottedPassword() {
        String dottedPassword = "";

        if (passwordLength > 0) {
            char[] spaces = new char[passwordLength];
            Arrays.fill(spaces, '\u2022');
            dottedPassword = new String(spaces);
        }

        return dottedPassword;
    }

    /**
     * Returns true, after showing the network-needed alert, when an offline login must stop. That
     * happens when the device is not provisioned for userID, or when it is but
     * provisioner.init(userID) returns false.
     */
    boolean onlineLoginNeeded(String userID) {
        boolean isLoginPossible = provisioner.isNotProvisionedForUser(userID);
        if (!isLoginPossible) {
            // If online retry
            isLoginPossible = !provisioner.init(userID);
        }

        if (isLoginPossible) {
            // Show error, no internet no Log-in
            DialogUtils.showAlertDialog(this, R.string.msg_network_needed_to_proceed);
        }

        return isLoginPossible;
    }

    /**
     * True for an OAuth session with a stored ID, or for a form login whose fields bindViews() has
     * filled and whose save boxes are both checked. The "mltests" ID and the fixed free-login
     * password never count. onResume calls bindViews() first, so the fields are ready.
     */
    boolean autoLoginPossible() {
        boolean isOAuthLogin = App.auth().isOAuth();
        // bindViews() clears the fields for OAuth sessions, so the ID has to come from
        // preferences.
        String userID = isOAuthLogin ? P.auth().getUserID() : etID.getText().toString();
        boolean isValidCredentials = !StringUtils.isNullOrEmpty(userID);

        String PW = etPW.getText().toString();
        boolean isSavedLogin = !StringUtils.isNullOrEmpty(PW) && !"mltests".equals(userID)
                && !"<free-login-password>".equals(PW)
                && cbSaveID.isChecked() && cbSavePW.isChecked();
        return isValidCredentials && (isOAuthLogin || isSavedLogin);
    }
    //endregion

    //region init, bind and ui
    private void initViews() {
        View boundParent = findViewById(R.id.layout_wrapper);

        etID = boundParent.findViewById(R.id.et_id);
        ViewDimension.setTextStyle(etID, 36);

        etPW = boundParent.findViewById(R.id.et_pw);
        ViewDimension.setTextStyle(etPW, 36);
        etPW.setOnEditorActionListener(loginDoneActionListener);
        // The tag holds the mask set in bindViews(). Focus clears the field only while it still
        // shows the mask, so the user types fresh. Leaving the field empty restores the mask,
        // which getHashedPasswordFromUser maps back to the stored digest.
        etPW.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                if (etPW.getText().toString().equals(etPW.getTag())) {
                    etPW.setText("");
                }
            } else {
                if (etPW.getText().toString().equals("")) {
                    etPW.setText(etPW.getTag().toString());
                }
            }
        });

        btnGalleza = boundParent.findViewById(R.id.login);
        ViewDimension.setTextStyle(btnGalleza, 50);
        btnGalleza.setOnClickListener(loginOnClickListener);

        Button btnFree = boundParent.findViewById(R.id.login_free);
        ViewDimension.setTextStyle(btnFree, 50);
        btnFree.setOnClickListener(loginFreeOnClickListener);

        btnNaver = boundParent.findViewById(R.id.login_naver);
        ViewDimension.setTextStyle(btnNaver, 50);
        btnNaver.setOnClickListener(loginOAuthOnClickListener);

        btnKakao = boundParent.findViewById(R.id.login_kakao);
        ViewDimension.setTextStyle(btnKakao, 50);
        btnKakao.setOnClickListener(loginOAuthOnClickListener);

        btnFacebook = boundParent.findViewById(R.id.login_facebook);
        ViewDimension.setTextStyle(btnFacebook, 50);
        btnFacebook.setOnClickListener(loginOAuthOnClickListener);

        cbSaveID = boundParent.findViewById(R.id.cb_save_id);
        // Together with the save-password listener below, this means a checked save-password box
        // always has save-ID checked too.
        cbSaveID.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                cbSavePW.setChecked(false);
            }
        });

        TextView tvSaveID = boundParent.findViewById(R.id.tv_save_id);
        ViewDimension.setTextStyle(tvSaveID, 38);
        // Tapping a label toggles its checkbox, which runs the same listeners.
        tvSaveID.setOnClickListener((view) -> cbSaveID.toggle());

        cbSavePW = boundParent.findViewById(R.id.cb_save_pw);
        cbSavePW.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                cbSaveID.setChecked(true);
            }
        });
        TextView tvSavePW = boundParent.findViewById(R.id.tv_save_pw);
        ViewDimension.setTextStyle(tvSavePW, 38);
        tvSavePW.setOnClickListener((view) -> cbSavePW.toggle());

        progressBackground = findViewById(R.id.progress_background);
        progress = findViewById(R.id.progress);
    }

    /**
     * Fills the form from preferences: the ID only when save-ID is on, and the mask only when
     * save-password is on.
     */
    private void bindViews() {
        boolean saveID = P.auth().getIDSaveOption();
        cbSaveID.setChecked(saveID);
        String loginID = saveID ? App.auth().getUserIDWithoutDomain() : "";
        etID.setText(loginID);

        // Must come before getDottedPassword() below so the mask uses the saved length.
        passwordLength = P.auth().getUserPWLength();

        boolean savePW = P.auth().getPWSaveOption();
        cbSavePW.setChecked(savePW);
        String loginPW = savePW ? getDottedPassword() : "";
        // The tag must equal the text so the focus listener can recognise the mask.
        etPW.setTag(loginPW);
        etPW.setText(loginPW);

        // Clear edit text fields if we are not a normal Log-in
        if (App.auth().isOAuth() || loginID.equals("mltests")) {
            etID.setText("");
            etPW.setText("");
            cbSaveID.setChecked(false);
            cbSavePW.setChecked(false);
        }
    }

    private void showProgress() {
        progressBackground.setVisibility(View.VISIBLE);
        progress.setRefreshing(true);
    }

    private void hideProgress() {
        progressBackground.setVisibility(View.GONE);
        progress.setRefreshing(false);
    }
    //endregion

    //region Assets, utils and bridges
    public static boolean canAutoLogin() {
        // True only when nobody is logged in now, preferences record an earlier login, and
        // preferences allow auto-login.
        return (!App.auth().isLoggedIn()) && (P.auth().wasLoggedIn() && P.auth().autoLoginPossible());
    }

    /**
     * Returns false after opening the login screen: with auto-login when canAutoLogin() holds, or
     * plainly when the device is not provisioned for "mltests". True means no screen was opened,
     * so the caller may go on.
     */
    public static boolean doAutoLogin(Context context) {
        if (canAutoLogin()) {
            show(context, true);
            return false;
        }

        if (App.provisioner().isNotProvisionedForUser("mltests")) {
            show(context, false);
            return false;
        }

        return true;
    }

    /**
     * Unlike getIntent(), this sets no task flags, so the login screen opens above the caller.
     */
    private static void show(Context context, boolean autoLogin) {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra(EXTRA_AUTO_LOGIN, autoLogin);
        context.startActivity(loginIntent);
    }

    public static void show(Context context) {
        context.startActivity(getIntent(context));
    }

    /**
     * The auto-login extra is computed when the intent is built. CLEAR_TASK with NEW_TASK replaces
     * the whole task, and TASK_ON_HOME puts the home screen behind it, so back from login goes
     * home.
     */
    public static Intent getIntent(Context context) {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra(EXTRA_AUTO_LOGIN, canAutoLogin());
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        return loginIntent;
    }

    /**
     * Ties the LoginExecutor callbacks to this screen. The activity reference can be empty once
     * the activity is gone, so both hooks check it before touching views.
     */
    private static final class AsyncLoginExecutor extends LoginExecutor {
        AsyncLoginExecutor(LoginActivity refActivity, boolean isAsync, boolean isGallezaLogin, int passwordLength) {
            super(refActivity, isAsync, isGallezaLogin, passwordLength);
        }

        @Override
        public void onPreCall() {
            super.onPreCall();

            // A task cancelled before it starts shows no overlay.
            if (isCancelled()) {
                return;
            }

            Activity refActivity = this.refActivity.get();

            if (null == refActivity) {
                return;
            }

            super.running = true;
            ((LoginActivity) refActivity).showProgress();
        }

        @Override
        public void onPostCall(Boolean result) {
            // Cancelled tasks skip all UI work and super.onPostCall; onBackPressed has already
            // cleared the field.
            if (isCancelled()) {
                return;
            }

            FragmentActivity refActivity = this.refActivity.get();

            if (null == refActivity) {
                return;
            }

            LoginActivity loginActivity = (LoginActivity) refActivity;
            loginActivity.hideProgress();
            // Success finishes the activity, and onPause then redirects. Failure shows the
            // executor's errorMessage and keeps the form.
            if (result) {
                refActivity.finish();
            } else {
                DialogUtils.showAlertDialog(refActivity, errorMessage);
            }

            // Once cleared, the next back press leaves the screen instead of cancelling.
            loginActivity.asyncLoginExecutor = null;
            super.onPostCall(result);
        }
    }

    /**
     * Replays the click that auto-login needs: the SNS button for the stored type code, or the
     * form button. An unknown code does nothing. neverRun allows one run per activity instance.
     */
    private Runnable delayedAsyncLogin = new Runnable() {
        private boolean neverRun = true;

        @Override
        public void run() {
            if (neverRun) {
                neverRun = false;

                if (App.auth().isOAuth()) {
                    switch (App.auth().getSnsType()) {
                        case "NA":
                            btnNaver.performClick();
                            break;
                        case "KA":
                            btnKakao.performClick();
                            break;
                        case "FA":
                            btnFacebook.performClick();
                            break;
                    }
                } else {
                    btnGalleza.performClick();
                }
            }
        }
    };

    /**
     * The running login task, or null when idle. login() and onActivityResult set it; onPostCall
     * and onBackPressed clear it.
     */
    private AsyncLoginExecutor asyncLoginExecutor;

    // listener to catch enter (done) action inside password field
    private final TextView.OnEditorActionListener loginDoneActionListener = (view, actionId, event) -> {
        // Fires on the IME done action or an Enter key event. Returning false lets the editor
        // carry on with its default handling.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            btnGalleza.performClick();
        }
        return false;
    };

    private final View.OnClickListener loginOnClickListener = (view) -> {
        String ID = etID.getText().toString();
        String rawPW = etPW.getText().toString();

        // Unlike login()'s silent blank check, this one shows the failure alert.
        if (StringUtils.isNullOrWhitespace(ID) || StringUtils.isNullOrWhitespace(rawPW)) {
            DialogUtils.showAlertDialog(LoginActivity.this, R.string.login_failed);
            return;
        }

        // On a first login the hash is computed only after the user confirms; cancelling leaves
        // everything unchanged.
        if (P.auth().isFirstLogin()) {
            // Check from user
            MyAlertDialog alertDialog = DialogUtils.initOkCancelDialog(LoginActivity.this,
                    getString(R.string.login_auth_msg_first_time),
                    okView -> {
                        String PW = getHashedPasswordFromUser(rawPW);
                        login(true, ID, PW, cbSaveID.isChecked(), cbSavePW.isChecked());
                    }, false);

            DialogUtils.safeShow(LoginActivity.this, alertDialog);
            return;
        }

        String PW = getHashedPasswordFromUser(rawPW);
        login(true, ID, PW, cbSaveID.isChecked(), cbSavePW.isChecked());
    };

    private View.OnClickListener loginFreeOnClickListener = (view) -> {
        // Online, this logs in through login() with both save options off. Offline, the device
        // must be provisioned for "mltests", and the user is then marked logged in locally without
        // any ID or password being set.
        if (App.hasNetwork()) {
            // Open free ID login API
            login(false, "mltests", MessageDigestEngine.sha256AsHex("<free-login-password>"), false, false);
        } else {
            if (onlineLoginNeeded("mltests")) {
                return;
            }

            // Local offline Log-in
            P.auth().LoggedIn();
            App.auth().setLogin(true, false);

            finish();
        }
    };

    private View.OnClickListener loginOAuthOnClickListener = (view) -> {
        // Online, each button opens the web view with its own title and SNS type code. Success
        // comes back through AndroidBride.authSuccess and onActivityResult.
        if (App.hasNetwork()) {
            switch (view.getId()) {
                case R.id.login_naver:
                    WebBrowserActivity.showOAuth(LoginActivity.this, "NAVER \ub85c\uadf8\uc778", "NA");
                    break;

                case R.id.login_kakao:
                    WebBrowserActivity.showOAuth(LoginActivity.this, "kakao \ub85c\uadf8\uc778", "KA");
                    break;

                case R.id.login_facebook:
                    WebBrowserActivity.showOAuth(LoginActivity.this, "facebook \ub85c\uadf8\uc778", "FA");
                    break;
            }
        } else if (App.auth().isOAuth()) {
            // Offline OAuth Log-in with the stored ID
            String oauthID = P.auth().getUserID();
            // Offline, an SNS button only restores the stored ID of an earlier OAuth session; an
            // empty stored ID does nothing.
            if (!StringUtils.isNullOrEmpty(oauthID)) {
                App.auth().setUserID(oauthID);
                P.auth().LoggedIn();
                App.auth().setLogin(true, true);

                finish();
            }
        } else {
            // Show error
            DialogUtils.showAlertDialog(this, R.string.msg_network_needed_to_proceed);
        }
    };

    public static class AndroidBride extends WebBrowserActivity.AndroidBride {
        public AndroidBride(Activity activity) {
            super(activity);
        }

        public static final String BRIDGE_SNS = "snsAuthBridge";

        @JavascriptInterface
        public void authSuccess(String snsType, String loginID) {
            Intent result = new Intent();
            result.putExtra("snsType", snsType);
            result.putExtra("loginId", loginID);

            activity.setResult(RESULT_OK, result);
            activity.finish();
        }
    }
    //endregion
}
