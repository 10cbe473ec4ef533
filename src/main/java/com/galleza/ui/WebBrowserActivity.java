/*
 * Shows a web page or bundled asset in a WebView, set up from intent extras for the title, URL,
 * bridge key, back navigation, caching and theming. onCreate reads the extras, builds the views
 * and then calls loadResource. That method either loads the URL directly or, with caching on and
 * an http URL, has AsyncCacheAndLoad download the page to external storage. When the download
 * completes, loadResource runs again with network disallowed and opens the saved file. WebClient
 * and ChromeClient drive the progress indicator, theming and JavaScript dialogs, while static
 * helpers build and start intents for the EULA, terms, privacy policy and OAuth pages.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.AssetDownloader;
import com.galleza.tasks.BaseTask;
import com.galleza.ui.dialogs.MyAlertDialog;
import com.galleza.utils.AnimationUtils;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.IOUtils;
import com.galleza.utils.IntentUtils;
import com.galleza.utils.PathUtils;
import com.galleza.utils.StringHelper;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.ProgressView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

import timber.log.Timber;

public class WebBrowserActivity extends AppCompatActivity {

    /**
     * These extra keys are read by initData; getIntent writes every one of them except USE_THEME,
     * so theming stays off unless a caller puts that extra in itself.
     */
    public static final String BRIDGE_KEY = "bridgeKey";
    public static final String CONNECTION_URL = "url";
    public static final String USE_BACK = "useBack";
    public static final String USE_CACHE = "useCache";
    public static final String USE_THEME = "useTheme";
    public static final String CONTENT_TITLE = "title";
    /**
     * Folder under external storage that holds downloaded pages and the ".cache" files that
     * isCached reads.
     */
    private static final String ASSET_FOLDER = "webpages";
    /**
     * Format string filled with the page title when a cached page is needed but no same-day copy
     * is found.
     */
    private static final String ERROR_LOADING = "Cannot load %s. please check Internet and SDCard are in order";
    private AsyncCacheAndLoad mAsyncLoader = null;
    private boolean mUseBack;
    private boolean mUseCache;
    private boolean mUseTheme;
    private WebView mWebView;
    private String mUrl;
    private String mTitle;
    private String mBridgeKey;
    private ProgressView progress;
    /**
     * The toolbar back arrow steps back through web history via onBackPressed when back navigation
     * is on; otherwise it closes the screen.
     */
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mUseBack)
                onBackPressed();
            else
                finish();
        }
    };
    /**
     * Posted on the progress view by autoDismissCircularProgress to hide the spinner after a
     * delay.
     */
    Runnable autoDismissProgress = () -> dismissCircularProgress();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.web_browser_activity);
        // initData must run first, because the title it reads decides whether the toolbar is
        // hidden or shown, and initViews must run before loadResource because it assigns mWebView.
        initData();
        if (StringHelper.isNullOrEmpty(mTitle))
            MlToolBar.hide(this);
        else
            MlToolBar.init(this, mTitle, onBackClickListener);

        initViews();
        loadResource(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setRequestedOrientationSettings(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissCircularProgress();
    }

    @Override
    public void onBackPressed() {
        // Looks at the history entry just before the current one; if its URL contains
        // "LoginSetCookie.asp", back falls through to the default handling and leaves the screen.
        if (mWebView.canGoBack()) {

            WebBackForwardList forwardList = mWebView.copyBackForwardList();
            int currentIndex = forwardList.getCurrentIndex();
            WebHistoryItem item = forwardList.getItemAtIndex(currentIndex - 1);
            // never go back to the login cookie page
            if (!item.getUrl().contains("LoginSetCookie.asp")) {
                mWebView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    private void showCircularProgress(boolean autoDismiss) {
        progress.setRefreshing(true);
        if (autoDismiss) {
            autoDismissCircularProgress();
        }
    }

    private void dismissCircularProgress() {
        progress.setRefreshing(false);
    }

    private void autoDismissCircularProgress() {
        // Removing any pending callback first means repeated calls restart the 3-second timer
        // instead of stacking dismissals.
        progress.removeCallbacks(autoDismissProgress);
        progress.postDelayed(autoDismissProgress, 3000);
    }

    private void initData() {
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(CONTENT_TITLE);

        mUrl = intent.getStringExtra(CONNECTION_URL);
        // When the extras are absent, back navigation defaults to on while caching and theming
        // default to off.
        mUseBack = intent.getBooleanExtra(USE_BACK, true);
        mUseCache = intent.getBooleanExtra(USE_CACHE, false);
        mUseTheme = intent.getBooleanExtra(USE_THEME, false);

        mBridgeKey = intent.getStringExtra(BRIDGE_KEY);
    }

    private void initViews() {
        progress = findViewById(R.id.progress);
        WebView webView = findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();
        // The WebView's own cache is turned off, so offline copies come only from the file cache
        // that loadResource manages.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setHorizontalScrollBarEnabled(false);

        // A JavaScript object named "android" is exposed only when a bridge key is given, and
        // getBridge chooses its class from that key.
        if (!StringUtils.isNullOrEmpty(mBridgeKey))
            webView.addJavascriptInterface(AndroidBride.getBridge(this, mBridgeKey), "android");

        if (mUseTheme)
            webView.setBackgroundColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);

        webView.setWebChromeClient(new ChromeClient(this));
        webView.setWebViewClient(new WebClient(this));

        if (mUseBack) {
            findViewById(R.id.browser_prev_Btn).setOnClickListener(v -> webView.goBack());
            findViewById(R.id.browser_next_Btn).setOnClickListener(v -> webView.goForward());
            findViewById(R.id.browser_refresh_Btn).setOnClickListener(v -> {
                // For http URLs, refresh reruns loadResource(true), which re-downloads when
                // caching is on; other URLs just reload the current page.
                if (mUrl.startsWith("http")) {
                    loadResource(true);
                } else
                    webView.reload();
            });
            findViewById(R.id.browser_home_Btn).setOnClickListener(v -> {
                if (mUrl.startsWith("http")) {
                    loadResource(true);
                } else
                    mWebView.loadUrl(mUrl);
            });
        } else {
            // Without back navigation, the whole bottom toolbar is hidden.
            findViewById(R.id.browser_bottom_tools).setVisibility(View.GONE);
        }

        // Assigned last; the home button lambda reads mWebView only when clicked, and by then it
        // is set.
        mWebView = webView;

    }

    /**
     * Caching applies only when mUseCache is set and the URL starts with "http"; anything else
     * loads directly. With network access and networkAllowed true, a download starts unless one is
     * already running. After the download, onPostCall calls this method with false, which skips
     * the network branch and opens the saved file if isCached accepts it; otherwise an error
     * dialog names the title.
     */
    private void loadResource(boolean networkAllowed) {
        if (mUseCache && mUrl.startsWith("http")) {
            if (App.hasNetwork() && networkAllowed) {
                if (mAsyncLoader == null || !mAsyncLoader.isRunning()) {
                    mAsyncLoader = AsyncCacheAndLoad.download(this, mUrl, ASSET_FOLDER);
                }
            } else {
                if (isCached(mUrl)) {
                    // The file name is the last part of the URL, the same name the download uses
                    // as its destination, so the saved copy is found here.
                    File src = PathUtils.getExternalFile(ASSET_FOLDER, PathUtils.getLastBitFromUrl(mUrl), false);
                    mWebView.loadUrl("file://" + src.getAbsolutePath());
                } else {
                    DialogUtils.showAlertDialog(this, String.format(ERROR_LOADING, mTitle));
                }
            }
        } else {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * A cache counts as good only if the ".cache" file named after the last part of the URL
     * exists, is not empty, and its first line is a millisecond timestamp on the same day, month
     * and year as now. The Date getters use the local time zone, so a stamp from 23:59 yesterday
     * fails at 00:01 today.
     */
    public static boolean isCached(String url) {
        final String file = PathUtils.getLastBitFromUrl(url) + ".cache";
        boolean goodDate = false;

        File cache = PathUtils.getExternalFile(ASSET_FOLDER, file, false);
        if (cache == null || cache.length() <= 0)
            goodDate = false;
        else {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(cache));
                String line1 = reader.readLine();
                Date dateCreated = new Date(Long.parseLong(line1));
                Date currentDate = new Date(System.currentTimeMillis());

                goodDate = dateCreated.getDate() == currentDate.getDate()
                        && dateCreated.getMonth() == currentDate.getMonth()
                        && dateCreated.getYear() == currentDate.getYear();
            } catch (IOException e) {
                Timber.e(e);
            } finally {
                IOUtils.safeClose(reader);
            }
        }

        return goodDate;
    }

    public static boolean showEULA(@NonNull final Context context) {

        // With network access the remote URL string resource is used, otherwise the bundled asset
        // string; the page opens without back navigation and with caching on.
        String subUrl = App.hasNetwork() ? context.getString(R.string.assert_eula_url) : context.getString(R.string.assert_eula);
        return show(
                context,
                getIntent(context, context.getString(R.string.title_eula), subUrl, "", false, true)
        );
    }

    public static boolean showTermsAndConditions(@NonNull final Context context) {

        String subUrl = App.hasNetwork() ? context.getString(R.string.assert_toc_url) : context.getString(R.string.assert_toc);
        return show(
                context,
                getIntent(context, context.getString(R.string.title_terms_conditions), subUrl, "", false, true)
        );
    }

    public static boolean showPrivacyPolicy(@NonNull final Context context) {

        String subUrl = App.hasNetwork() ? context.getString(R.string.assert_privacy_policy_url) : context.getString(R.string.assert_privacy_policy);
        return show(
                context,
                getIntent(context, context.getString(R.string.title_privacy_policy), subUrl, "", false, true)
        );
    }

    /**
     * The "snsAuthBridge" key makes the page receive LoginActivity.AndroidBride, and the result
     * returns to the LoginActivity under request code 497.
     */
    public static void showOAuth(@NonNull LoginActivity activity, String title, String code) {
        final int REQUEST_CODE_OAUTH = 497;
        activity.startActivityForResult(getIntent(activity, title, UrlHelper.getOAuthWebUrl(code), "snsAuthBridge", false, false), REQUEST_CODE_OAUTH);
    }

    public static boolean show(@NonNull final Context context, String title, String subUrl, boolean useBack, boolean useCache) {

        return show(
                context,
                getIntent(context, title, subUrl, "", useBack, useCache)
        );
    }

    public static Intent getIntent(@NonNull final Context context, @Nullable String title, boolean useBack, boolean useCache) {

        return getIntent(context, "", title, "", useBack, useCache);
    }

    /**
     * Any exception while building the intent is logged and null is returned, which show(Context,
     * Intent) then reports as false.
     */
    public static Intent getIntent(@NonNull final Context context, @Nullable String title, String subUrl, String bridgeKey, boolean useBack, boolean useCache) {

        try {
            Intent intent = new Intent(context, WebBrowserActivity.class);
            intent.putExtra(WebBrowserActivity.CONTENT_TITLE, title);
            intent.putExtra(WebBrowserActivity.CONNECTION_URL, subUrl);
            intent.putExtra(WebBrowserActivity.BRIDGE_KEY, bridgeKey);
            intent.putExtra(WebBrowserActivity.USE_BACK, useBack);
            intent.putExtra(WebBrowserActivity.USE_CACHE, useCache);
            return intent;
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Returns true only when the intent is non-null and startActivity did not throw.
     */
    public static boolean show(@NonNull final Context context, Intent intent) {
        try {
            if (intent != null)
                context.startActivity(intent);
            else
                return false;

        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
        return true;
    }

    public static class AndroidBride {
        protected final Activity activity;

        public AndroidBride(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void cancelAndClose() {
            activity.finish();
        }

        @JavascriptInterface
        public void authFailedClose() {
            activity.finish();
        }

        /**
         * The key "snsAuthBridge" selects LoginActivity's bridge; a null, empty or any other key
         * gives this base bridge.
         */
        static AndroidBride getBridge(Activity activity, String key) {

            AndroidBride bride;
            if (StringHelper.isNullOrEmpty(key)) {
                bride = new AndroidBride(activity);
            } else {
                switch (key) {
                    case "snsAuthBridge":
                        bride = new LoginActivity.AndroidBride(activity);
                        break;
                    default:
                        bride = new AndroidBride(activity);
                }
            }

            return bride;
        }
    }

    /**
     * Renders the WebView into a bitmap off the UI thread and scans the pixels; the WebView is
     * held weakly so the task does not keep it alive.
     */
    private static class AsyncBlankChecker extends BaseTask<Boolean> {

        private final WeakReference<WebView> refWebView;

        public AsyncBlankChecker(WebView webView) {
            refWebView = new WeakReference<>(webView);
        }

        @Override
        public void onPreCall() {
            super.onPreCall();
            WebView webView = refWebView.get();
            if (webView == null) {
                // The task cancels itself when the WebView has already been collected.
                safeCancel(this);
                return;
            }
            // UNSPECIFIED specs let the WebView measure to its content size, which call() then
            // uses as the bitmap size.
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            webView.measure(widthMeasureSpec, heightMeasureSpec);
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
        }

        @Override
        public Boolean call() {
            if (isCancelled())
                return false;

            WebView webView = refWebView.get();
            if (webView == null)
                return false;

            Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            int iHeight = bitmap.getHeight();
            canvas.drawBitmap(bitmap, 0, iHeight, paint);
            webView.draw(canvas);

            return isNotBlank(bitmap);

        }

        public static boolean isNotBlank(Bitmap bitmap) {
            int width = bitmap.getWidth() * bitmap.getHeight();
            int[] mBitmapBuffer = new int[width];
            bitmap.getPixels(mBitmapBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            for (int pixel : mBitmapBuffer)
                if ((pixel & 0xff000000) != 0 || (pixel & 0xffffff) != 0xffffff)
                    return false;
            return true;
        }

        @Override
        public void onPostCall(Boolean result) {
            super.onPostCall(result);

        }
    }

    private static class WebClient extends WebViewClient {

        private final WebBrowserActivity activity;

        WebClient(WebBrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Delegates to the String overload so both callback versions share the same handling.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // mailto: links launch an email app with empty fields; every other URL loads in this
            // WebView, and returning true tells the WebView the app has handled the navigation.
            if (url.startsWith("mailto:")) {
                IntentUtils.launchEmail(activity, "", "", "");
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            activity.showCircularProgress(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // When theming is on, a script sets the page's background and text colours to match
            // the app theme, and then the view fades in.
            if (activity.mUseTheme) {
                view.loadUrl(browserThemeJS());
                AnimationUtils.fadeIn(view, 500, null);
            }

            activity.dismissCircularProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            ToastUtils.debugToast(activity, "로딩오류:" + error.toString());
            activity.dismissCircularProgress();
        }

        /**
         * Builds a javascript: URL with two statements separated by a newline; the dark theme
         * gives a black background with white text, and the light theme gives the reverse.
         */
        private String browserThemeJS() {
            boolean isDarkTheme = ThemeUtils.isDarkTheme();
            String loadAction = "javascript:document.body.style.";
            String colorSetter = "setProperty(\"background-color\", \"" + (isDarkTheme ? "black" : "white") + "\");";
            String fontColor = "javascript:document.body.style.setProperty(\"color\", \"" + (isDarkTheme ? "white" : "black") + "\");";
            return loadAction + colorSetter + "\n" + fontColor;
        }

        private boolean urlOverridden() {
            return false;
        }
    }

    private static class ChromeClient extends WebChromeClient {

        private final Activity activity;

        ChromeClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK confirms and Cancel cancels the script's confirm(), and the result of safeShow
            // tells the WebView whether the app is handling the dialog.
            MyAlertDialog dlg = DialogUtils.initOkCancelDialog(activity, message,
                    v -> result.confirm(),
                    v -> result.cancel()
            );
            return DialogUtils.safeShow(activity, dlg);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            MyAlertDialog dlg = DialogUtils.initOkCancelDialog(activity, message,
                    v -> result.confirm(),
                    false
            );
            return DialogUtils.safeShow(activity, dlg);
        }
    }

    /**
     * Downloads the URL to an external file named after the last part of the URL, shows the
     * spinner while it runs, and then loads the page from that file; the activity is held weakly.
     */
    private static class AsyncCacheAndLoad extends AssetDownloader {
        private final WeakReference<WebBrowserActivity> refActivity;

        AsyncCacheAndLoad(@NonNull WebBrowserActivity activity, String url, File destination, String assetName) {
            super(url, destination, assetName);
            refActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPreCall() {
            super.onPreCall();
            WebBrowserActivity activity = refActivity.get();
            if (activity != null) {
                activity.showCircularProgress(false);
            }

        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            WebBrowserActivity activity = refActivity.get();
            if (activity != null)
                activity.dismissCircularProgress();
        }

        @Override
        public void onPostCall(File result) {
            WebBrowserActivity activity = refActivity.get();
            if (activity != null) {
                activity.dismissCircularProgress();
                // Passing false skips the network branch, so finishing a download opens the file
                // instead of starting another download.
                activity.loadResource(false);
            }
            super.onPostCall(result);
        }

        public static AsyncCacheAndLoad download(@NonNull WebBrowserActivity activity, String mUrl, String assetName) {
            // This destination is the same path that loadResource later opens when isCached is
            // true.
            File destination = PathUtils.getExternalFile(assetName, PathUtils.getLastBitFromUrl(mUrl), false);
            AsyncCacheAndLoad asyncLoader = new AsyncCacheAndLoad(activity, mUrl, destination, assetName);
            asyncLoader.execute();
            return asyncLoader;
        }

    }

}
