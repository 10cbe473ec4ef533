/*
 * Shows one daily test page inside a WebView, with back, forward, refresh and home buttons and a
 * progress indicator. The URL arrives through the arguments set by newInstance and is loaded in
 * onStart, or later through reloadWebView. The latest URL is kept in mUrl for the home button. The
 * WebViewClient turns the progress view on and off as pages start and finish, and a static
 * WebChromeClient turns JavaScript alerts into app dialogs. onDestroyView clears the view
 * references, so any late callbacks find them null.
 */
package com.galleza.ui.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.R;
import com.galleza.utils.DialogUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.views.ProgressView;

import java.lang.ref.WeakReference;

public class DailyTestFragment extends Fragment {
    static final String ARG_TEST_URL = "testUrl";

    private WebView mWebView;
    private String mUrl;
    private ProgressView progressView;
    /**
     * Page callbacks can arrive after onDestroyView, so the progress helpers these methods call
     * check progressView for null.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showCircularProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissCircularProgress();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daily_test_fragment, container, false);

        progressView = view.findViewById(R.id.progress);
        mWebView = view.findViewById(R.id.DailyTestWebView);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebChromeClient(new DailyTestWebChromeClient(this));
        mWebView.setWebViewClient(webViewClient);
        // JavaScript is enabled and may open windows on its own. On API 21 and later,
        // compatibility mode lets a secure page load some insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The WebView stays hidden until reloadWebView runs, so no blank page shows when there is
        // no URL.
        mWebView.setVisibility(View.INVISIBLE);

        View tools = view.findViewById(R.id.browser_bottom_tools);
        ViewDimension.setHeight(tools, 150);
        view.findViewById(R.id.browser_prev_Btn).setOnClickListener(v -> mWebView.goBack());
        view.findViewById(R.id.browser_next_Btn).setOnClickListener(v -> mWebView.goForward());
        view.findViewById(R.id.browser_refresh_Btn).setOnClickListener(v -> mWebView.reload());
        // Home reloads mUrl, which is the URL most recently passed in through the arguments or
        // through reloadWebView.
        view.findViewById(R.id.browser_home_Btn).setOnClickListener(v -> mWebView.loadUrl(mUrl));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The arguments are read on every start, so a stored URL overrides one given to
        // reloadWebView, and the page reloads each time the fragment starts again.
        Bundle args = getArguments();
        if (args != null) {
            mUrl = args.getString(ARG_TEST_URL);
        }

        if (mUrl != null && mUrl.length() > 0) {
            reloadWebView(mUrl);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        dismissCircularProgress();
        progressView = null;
        mWebView = null;
    }

    /**
     * This method needs mWebView, so it may only be called between onCreateView and onDestroyView.
     */
    public void reloadWebView(String url) {
        mUrl = url;
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }

    private void showCircularProgress() {
        if (progressView != null) {
            progressView.setRefreshing(true);
        }
    }

    private void dismissCircularProgress() {
    	if (progressView != null) {
            progressView.setRefreshing(false);
        }
    }

    public static DailyTestFragment newInstance(String url) {
        DailyTestFragment fragment = new DailyTestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEST_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    private static class DailyTestWebChromeClient extends WebChromeClient {
        /**
         * The fragment is held weakly, so this client, which the WebView owns, does not keep the
         * fragment reachable on its own.
         */
        private final WeakReference<DailyTestFragment> refFragment;

        DailyTestWebChromeClient(DailyTestFragment fragment) {
            refFragment = new WeakReference<>(fragment);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true tells the WebView that the alert is handled here. The page waits
            // until result.confirm() is called from the dialog's callback.
            DailyTestFragment fragment = refFragment.get();
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    DialogUtils.safeShow(activity, DialogUtils.initOkCancelDialog(activity, message,
                            v -> result.confirm(), false));
                }
            }
            return true;
        }
    }
}
