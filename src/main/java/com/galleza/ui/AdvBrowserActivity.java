/*
 * Hosts a WebView screen that opens a URL given in the launching Intent, along with an optional
 * toolbar title and flags for caching and Back handling. The static helpers build that Intent.
 * onCreate reads the extras, configures the web view, then loads the URL. The listener and chrome
 * client route page events back into the activity: a circular progress indicator while pages load,
 * download handling, and native dialogs for script alerts and confirms. Page script can close the
 * screen through a bridge exposed to JavaScript, and Back is resolved against the web history
 * before the activity itself closes.
 */
package com.galleza.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.net.UrlHelper;
import com.galleza.ui.dialogs.MyAlertDialog;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.StringHelper;
import com.galleza.utils.ToastUtils;
import com.galleza.utils.WindowUtils;
import com.galleza.views.AdvancedWebView;
import com.galleza.views.ProgressView;

import timber.log.Timber;

public class AdvBrowserActivity extends AppCompatActivity
{
	/**
	 * Intent extra keys read by initData; CUSTOM_BACK is private, so other classes set it only
	 * through getIntent.
	 */
	public static final String CONTENT_TITLE = "cTitle";
	public static final String CONNECTION_URL = "cUrl";
	public static final String USE_CACHE = "uc";
	public static final String USE_BACK = "ub";
	private static final String CUSTOM_BACK = "cb";

	/**
	 * Toolbar back button handler: with mUseBack it follows the same web-history logic as the
	 * system Back key, otherwise it closes the screen at once.
	 */
	private View.OnClickListener onBackClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mUseBack)
				onBackPressed();
			else
				finish();
		}
	};

	private String mTitle;
	private String mUrl;

	private ProgressView progress;

	private AdvancedWebView mWebView;
	private boolean mUseCache;
	private boolean mUseBack;
	private boolean mCustomBack;

	/**
	 * Posted with a delay by autoDismissCircularProgress so a spinner that was shown is hidden
	 * even if no finish event arrives.
	 */
	Runnable autoDismissProgress = () -> dismissCircularProgress();

//==============================================================================================================================
//	Override
//==============================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// initData must run before the toolbar setup and initViews, because both read mTitle and
		// mUseCache. An empty or null title hides the toolbar instead of showing an empty one.
		super.onCreate(savedInstanceState);

		WindowUtils.setRequestedOrientationSettings(this);

		super.setContentView(R.layout.adv_browser_activity);

		initData();

		if(StringHelper.isNullOrEmpty(mTitle))
			MlToolBar.hide(this);
		else
			MlToolBar.init(this, mTitle, onBackClickListener);

		initViews();

		mWebView.loadUrl(mUrl);
	}

	/**
	 * Results the web view does not claim, where onActivityResult_2 returns false, fall through to
	 * the normal activity handling.
	 */
	protected void onActivityResult(int request, int result, Intent data)
	{
		// let the web view consume results it requested first
		if (!mWebView.onActivityResult_2(request, result, data))
			super.onActivityResult(request, result, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		WindowUtils.setRequestedOrientationSettings(this);
	}

	/**
	 * Clears the spinner so it is not left running while the screen is in the background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		dismissCircularProgress();
	}

	/**
	 * If the previous history entry is the cookie-login page, going back would land on it, so web
	 * history is skipped and the activity closes. Otherwise, with mCustomBack the page's own
	 * backMove() script decides and the activity stays open. Without it, a false result from the
	 * web view's onBackPressed keeps the activity open, and true falls through to close it.
	 */
	@Override
	public void onBackPressed()
	{
		if(mWebView.canGoBack())
		{
			WebBackForwardList bl = mWebView.copyBackForwardList();
			String url = bl.getItemAtIndex(bl.getCurrentIndex() - 1).getUrl();

			if(!url.contains("LoginSetCookie.asp"))
			{
				if(mCustomBack)
				{
					callJavaScript("backMove();");
					return;
				}

				if(!mWebView.onBackPressed())
					return;
			}
		}

		super.onBackPressed();
	}

	/**
	 * The base activity teardown runs first, then the web view releases its own resources.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mWebView.onDestroy();
	}

//==============================================================================================================================
//	Private
//==============================================================================================================================

	private void showCircularProgress(boolean isAutoDismiss)
	{
		// Only a true argument schedules the timed dismissal; page-start events pass false and
		// rely on the finish or error events.
		progress.setRefreshing(true);

		if(isAutoDismiss)
			autoDismissCircularProgress();
	}

	private void dismissCircularProgress()
	{
		progress.setRefreshing(false);
	}

	/**
	 * Removing the pending runnable first keeps at most one timer, so repeated calls restart the
	 * 3000 ms countdown instead of stacking.
	 */
	private void autoDismissCircularProgress()
	{
		progress.removeCallbacks(autoDismissProgress);
		progress.postDelayed(autoDismissProgress, 3000);
	}

	/**
	 * Defaults: no cache, Back follows web history, no custom back. getIntent never puts
	 * USE_CACHE, so screens opened through these helpers always get false.
	 */
	private void initData()
	{
		Intent intent = getIntent();

		mTitle = intent.getStringExtra(CONTENT_TITLE);
		mUrl = intent.getStringExtra(CONNECTION_URL);
		mUseCache = intent.getBooleanExtra(USE_CACHE, false);
		mUseBack = intent.getBooleanExtra(USE_BACK, true);
		mCustomBack = intent.getBooleanExtra(CUSTOM_BACK, false);
	}

	/**
	 * With mUseCache the cache mode is LOAD_CACHE_ELSE_NETWORK, otherwise LOAD_NO_CACHE.
	 * JavaScript must be enabled for the bridge named "android" and for the backMove() call. Every
	 * request carries an X-Api-Level header holding the device SDK level, for example "29".
	 * mWebView is assigned only after configuration.
	 */
	@SuppressWarnings("deprecation")
	private void initViews()
	{
		progress = findViewById(R.id.progress);

		AdvancedWebView webView = findViewById(R.id.webView);

		WebSettings settings = webView.getSettings();
		settings.setCacheMode(mUseCache ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);

		webView.addJavascriptInterface(AndroidBride.getBridge(this, mTitle), "android");
		webView.setWebChromeClient(new ChromeClient(this));
		webView.setListener(this, new AdvListener(this));
		webView.addHttpHeader("X-Api-Level", Integer.toString(Build.VERSION.SDK_INT));
		webView.setMixedContentAllowed(true);
		webView.setDesktopMode(false);

		mWebView = webView;


	}

	/**
	 * evaluateJavascript exists only from API 19; older devices run the same script by loading a
	 * javascript: URL.
	 */
	private void callJavaScript(String js)
	{
		if(Build.VERSION.SDK_INT >= 19)
			mWebView.evaluateJavascript(js, null);
		else
			mWebView.loadUrl("javascript:" + js);
	}

//==============================================================================================================================
//	Static
//==============================================================================================================================

	public static void showLectures(Activity activity)
	{
		// paid lectures need network connection
		if(App.hasNetwork())
		{
			// The lectures title passed here is the value getBridge compares against, so this
			// screen gets the LecturesPaidActivity bridge. The result comes back to the caller
			// with request code 0.
			String pw = App.auth().getUserPW();
			String url = UrlHelper.getLoginForWebUrl(pw);

			activity.startActivityForResult(AdvBrowserActivity
					.getIntent(activity, activity.getString(R.string.title_lectures_pass), url, false, false), 0);

		}
		else
			ToastUtils.showToast(activity, R.string.msg_network_needed_to_proceed);
	}

	/**
	 * Returns true only when the screen was started. An empty title hides the toolbar, and
	 * customBack true hands Back to the page's backMove().
	 */
	public static Boolean showPQnA(Context context, LectureListItem item)
	{
		if(App.hasNetwork())
		{
			String pw = App.auth().getUserPW();
			String url = UrlHelper.getLoginForPQnAUrl(pw, item);
			context.startActivity(AdvBrowserActivity.getIntent(context, "", url, false, true));
			return true;
		}

		ToastUtils.showToast(context, R.string.msg_network_needed_to_proceed);

		return false;
	}

	public static boolean show(Context context, String title, String url, boolean useBack, boolean customBack)
	{
		context.startActivity(getIntent(context, title, url, useBack, customBack));
		return true;
	}

	/**
	 * Packs the four extras read by initData. Any exception is logged and null is returned instead
	 * of an Intent.
	 */
	public static Intent getIntent(Context context, String title, String url, boolean useBack, boolean customBack)
	{
		try
		{
			Intent i = new Intent(context, AdvBrowserActivity.class);
			i.putExtra(CONTENT_TITLE, title);
			i.putExtra(CONNECTION_URL, url);
			i.putExtra(USE_BACK, useBack);
			i.putExtra(CUSTOM_BACK, customBack);
			return i;
		}
		catch (Exception e)
		{
			Timber.e(e);
			return null;
		}
	}

//==============================================================================================================================
//	Inner Class
//==============================================================================================================================

	private static class AdvListener implements AdvancedWebView.Listener
	{
		/**
		 * Relays web view events to the private progress methods of the owning activity.
		 */
		private final AdvBrowserActivity activity;

		AdvListener(AdvBrowserActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onPageStarted(String url, Bitmap favicon)
		{
			activity.showCircularProgress(false);
		}

		@Override
		public void onPageFinished(String url)
		{
			activity.dismissCircularProgress();
		}

		@Override
		public void onPageError(int errorCode, String description, String failingUrl)
		{
			activity.dismissCircularProgress();
		}

		@Override
		public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent)
		{
			// When handleDownload returns false the user is told to enable the network and retry.
			boolean handled = AdvancedWebView.handleDownload(activity, url, suggestedFilename);

			if(!handled)
				ToastUtils.showToast(activity, R.string.msg_enable_network_and_retry);
		}

		@Override
		public void onExternalPageRequest(String url) { }
	}

	/**
	 * Replaces the browser's own script alert and confirm dialogs with the app's OK/Cancel dialog.
	 * Returning whether the dialog was shown lets the WebView fall back to its default handling
	 * when it was not.
	 */
	private static class ChromeClient extends WebChromeClient
	{
		private final Activity activity;

		ChromeClient(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
		{
			// OK confirms and Cancel cancels the pending JsResult, so the page's confirm()
			// receives true or false.
			MyAlertDialog dialog = DialogUtils.initOkCancelDialog(activity, message, v -> result.confirm(), v -> result.cancel());
			boolean shown = DialogUtils.safeShow(activity, dialog);
			return shown;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			MyAlertDialog dialog = DialogUtils.initOkCancelDialog(activity, message, v -> result.confirm(), false);
			boolean shown = DialogUtils.safeShow(activity, dialog);
			return shown;
		}
	}

	public static class AndroidBride
	{
		protected final Activity activity;

		public AndroidBride(Activity activity)
		{
			this.activity = activity;
		}

		@JavascriptInterface
		public void cancelAndClose()
		{
			activity.finish();
		}

		@JavascriptInterface
		public void authFailedClose()
		{
			ToastUtils.showToast(activity, R.string.msg_device_auth_failed);
			activity.finish();
		}

		/**
		 * A null or empty title, or any title other than the lectures one, gets this base bridge;
		 * the lectures title gets the LecturesPaidActivity subclass.
		 */
		static AndroidBride getBridge(Activity activity, String title)
		{
			if(StringHelper.isNullOrEmpty(title) || !title.equals(activity.getString(R.string.title_lectures_pass)))
				return new AndroidBride(activity);
			else
				return new LecturesPaidActivity.AndroidBride(activity);

		}
	}
}
