/*
 * Runs the login sequence as a network task. For password users it first fetches the login XML and
 * requires LoginChk to equal "0"; both password and OAuth users then fetch the phone-auth XML and
 * read AuthChk. An AuthChk below 3 leads to saving credentials for paid users whose activity is
 * still alive, then device provisioning, marking the app logged in and caching the course list.
 * One response buffer is shared by call, provisionDevice and the inherited HTTP helpers.
 * errorMessage and criticalError are filled along the way, and onPostCall supplies a default
 * message when call failed without one.
 */
package com.galleza.net.downloaders;

import androidx.fragment.app.FragmentActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.crypto.DeviceProvisioner;
import com.galleza.net.UrlHelper;
import com.galleza.storage.pref.P;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.PathUtils;
import com.galleza.utils.ResUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.XmlUtils;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class LoginExecutor extends NetworkTask {
    /**
     * Single buffer that receives each HTTP response in turn: the login, phone-auth and
     * device-extension requests all write into it.
     */
    private final StringBuilder response = new StringBuilder();
    protected final WeakReference<FragmentActivity> refActivity;
    /**
     * Set only when AuthChk is 3 or more or is not a number, which separates a server-side
     * authorization refusal from network or parse failures.
     */
    protected boolean criticalError = false;
    protected String errorMessage = "";

    private final boolean isOAuthUser;
    private final boolean isPaidUser;
    /**
     * Stored through putUserPWLength only for paid, non-OAuth users after phone auth succeeds.
     */
    private final int passwordLength;

    public LoginExecutor(FragmentActivity activity,
                         boolean isOAuthUser, boolean isPaidUser, int passwordLength) {

        // Held weakly so the task does not keep a finished activity alive; once the reference is
        // cleared, the paid-user persistence steps are skipped.
        this.refActivity = new WeakReference<>(activity);

        this.isOAuthUser = isOAuthUser;
        this.isPaidUser = isPaidUser;
        this.passwordLength = passwordLength;
    }

    //------------------------------------------------------------------------------------------------------

    @Override
    public void onPostCall(Boolean result) {
        // Fills in a message only when call failed and left none, so a message already set by call
        // is kept. Debuggable builds show the raw exception text; other builds show a localized
        // generic text.
        if (!result && (errorMessage == null || errorMessage.length() <= 0)) {
            if (App.debuggable)
                errorMessage = super.getExceptionMessage();
            else
                errorMessage = ResUtils.getString(R.string.msg_device_auth_failed);
        }
    }

    //------------------------------------------------------------------------------------------------------

    @Override
    public Boolean call() {
        if (isCancelled())
            return false;

        String xmlUser = "";
        // OAuth users skip the password login, so loginResult stays false and only the isOAuthUser
        // half of the later condition lets them through.
        boolean loginResult = false;

        if (!isOAuthUser) {
            String url = UrlHelper.getLoginUrl(App.auth().getUserPW());
            // A blank URL aborts without setting a message, so onPostCall later supplies the
            // default device-auth text.
            if (StringUtils.isBlank(url))
                return false;

            loginResult = httpRequestGet(response, url);
            Timber.v("Response Login XML Data : %s", response);

            if (isCancelled())
                return false;

            if (!loginResult) {
                // Debug builds show the server body, or the exception text when the body is empty;
                // other builds show a formatted network message with a fixed code.
                if (App.debuggable)
                    errorMessage = (response.length() == 0) ? super.getExceptionMessage() : response.toString();
                else
                    errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "C100");
                return false;
            }

            xmlUser = response.toString().trim();
            // OneItemXMLParser reports failure by returning text prefixed "XML_PARSE_ERROR: "
            // instead of throwing, so every lookup is checked for that prefix.
            String loginChk = XmlUtils.OneItemXMLParser(xmlUser, "LoginChk");
            if (loginChk.startsWith("XML_PARSE_ERROR: ")) {
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, loginChk);
                return false;
            }

            // Only the exact string "0" counts as success; any other value, such as "1", falls to
            // the final else branch, which marks the user logged out.
            loginResult = loginChk.equals("0");
        }

        if (loginResult || isOAuthUser) {
            String url = UrlHelper.getPhoneAuthUrl(isOAuthUser);
            loginResult = httpRequestGet(response, url);
            Timber.v("Response PhoneAuth XML Data : %s", response);

            if (isCancelled())
                return false;

            // Besides a failed request, the body is also treated as a failure when "Error" appears
            // anywhere after its first character.
            if (!loginResult || response.indexOf("Error", 0) > 0) {
                if (App.debuggable)
                    errorMessage = (response.length() > 0) ? response.toString() : super.getExceptionMessage();
                else
                    errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "C100");
                return false;
            }

            String authChk = XmlUtils.OneItemXMLParser(response.toString().trim(), "AuthChk");

            try {
                if (authChk.startsWith("XML_PARSE_ERROR: ")) {
                    if (App.debuggable)
                        errorMessage = (response.length() > 0) ? response.toString() : super.getExceptionMessage();
                    else
                        errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, authChk);
                    return false;
                }
                // A non-numeric AuthChk throws NumberFormatException, which is caught below and
                // reported as a critical unknown error.
                int authChkCode = Integer.parseInt(authChk);
                // Any code below 3, including 0, 1, 2 and negative values, counts as authorized.
                if (authChkCode < 3) {
                    String userID = App.auth().getUserID();

                    // Credentials are persisted only for paid users whose activity still exists;
                    // free users are provisioned without anything being saved here.
                    if (isPaidUser && refActivity.get() != null) {
                        if(!isOAuthUser) {
                            P.auth().putUserPWLength(passwordLength);
                            // Site code comes from the login response, not the phone auth response.
                            String siteCode = XmlUtils.OneItemXMLParser(xmlUser, "LoginSite");
                            P.auth().putSiteCode(siteCode);
                        }
                        loginDataSave();
                    }

                    if (!isCancelled()) {
                        // The provisioning result replaces loginResult, so a device that cannot be
                        // provisioned fails the whole login even though phone auth passed.
                        loginResult = provisionDevice(userID);
                    }

                    if (loginResult && !isCancelled()) {
                        App.auth().setLogin(true, isPaidUser);
                    }

                    // cacheMyCrs's result is ignored, so a failed cache download does not fail the
                    // login.
                    if (loginResult && !isCancelled() && App.hasNetwork()) {
                        cacheMyCrs();
                    }

                    // The result depends on the provisioning outcome.
                    return loginResult && !isCancelled();
                } else if (authChkCode == 999) {
                    criticalError = true;
                    errorMessage = ResUtils.getString(R.string.msg_auth_999);
                } else if (authChkCode == 998) {
                    criticalError = true;
                    errorMessage = ResUtils.getString(R.string.msg_auth_998);
                } else {
                    criticalError = true;
                    errorMessage = ResUtils.getString(R.string.msg_auth_9xx_format, authChkCode);
                }

            } catch (NumberFormatException e) {
                criticalError = true;
                errorMessage = ResUtils.getString(R.string.msg_error_unknown);
            }

            // Every non-authorized AuthChk path ends here with false after setting criticalError.
            return false;
        } else {
            // Reached only for password users whose LoginChk was not "0": login state is cleared
            // with the paid flag false.
            App.auth().setLogin(false, false);
            errorMessage = ResUtils.getString(R.string.msg_user_auth_failed);
            return false;
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    protected boolean cacheMyCrs() {
        boolean res = false;
        try {
            // The paid flag is read from App.auth() rather than from this task's isPaidUser field;
            // it picks which list URL and which offline file are used.
            if (App.auth().isPaidUser()) {
                String url = UrlHelper.getMyCrsPaidUrl();
                // This overload is given a file path instead of a buffer, so the response goes to
                // the offline copy of the list.
                res = super.httpRequestGet(PathUtils.getOfflineMyCrsPaid(), url);
            } else {
                String url = UrlHelper.getFreeCrsUrl();
                res = super.httpRequestGet(PathUtils.getOfflineFreeCrs(), url);
            }
        } catch (Exception e) {
            // Any exception is logged and the method reports false instead of propagating it.
            Timber.e(e);
        }

        return res;
    }

    //--------------------------------------------------------------------------------------------------------------

    protected boolean provisionDevice(String userId) {
        DeviceProvisioner dp = App.provisioner();
        // The server is contacted only when the provisioner lacks data for this user; otherwise
        // control goes straight to init.
        if (dp.isNotProvisionedForUser(userId)) {
            // Current epoch milliseconds as a decimal string; the same value goes into the request
            // URL and later into provision.
            String KSID = String.valueOf(System.currentTimeMillis());
            String urlKSE = UrlHelper.getDeviceSupportExtUrl(KSID);
            Timber.d("DeviceSupportExtUrl URL : %s", urlKSE);

            if (!super.httpRequestGet(response, urlKSE)) {
                if (App.debuggable)
                    errorMessage = (response.length() == 0) ? super.getExceptionMessage() : response.toString();
                else
                    errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "KSE");
                return false;
            }

            String data = response.toString().trim();

            String msg = XmlUtils.OneItemXMLParser(data, "Error");
            // A non-blank Error element from the server is shown to the user verbatim.
            if (StringUtils.isNotBlank(msg)) {
                errorMessage = msg;
                return false;
            }

            String KSIV = XmlUtils.OneItemXMLParser(data, "DeviceId");
            if (KSIV.startsWith("XML_PARSE_ERROR: ")) {
                // The two required elements use different codes, XE1 and XE2, so the message shows
                // which lookup failed.
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "XE1");
                return false;
            }

            String KSRD = XmlUtils.OneItemXMLParser(data, "DeviceExtId");
            if (KSRD.startsWith("XML_PARSE_ERROR: ")) {
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "XE2");
                return false;
            }

            if (!dp.provision(userId, KSID, KSIV, KSRD)) {
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "KPE");
                return false;
            }
        }

        // init runs both for a device provisioned just now and for one provisioned earlier.
        if (dp.init(userId)) {
            // Paid user first login.
            if (isPaidUser && refActivity.get() != null) {
                // The first-login flag is cleared only for paid users while the activity still
                // exists.
                P.auth().putFirstLogin(false);
            }
            return true;
        } else {
            errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "KIE");
            return false;
        }
    }

    private static void loginDataSave() {
        // For this one literal account ID nothing is persisted, yet call still continues with
        // provisioning and login.
        if ("mltests".equals(App.auth().getUserIDWithoutDomain())) {
            return;
        }

        P.auth().LoggedIn();

        P.auth().putIsOAuth(App.auth().isOAuth());
        P.auth().putSNSType(App.auth().getSnsType());

        P.auth().putUserID(App.auth().getUserIDWithoutDomain());
        P.auth().putUserPW(App.auth().getUserPW());

        P.auth().putIDSaveOption(App.auth().getIDSaveOption());
        P.auth().putPWSaveOption(App.auth().getPWSaveOption());

        P.auth().putLastOnLineLoginTime(System.currentTimeMillis());
        // save() comes after every put, so all the values above are written in a single call.
        P.auth().save();
    }
}
