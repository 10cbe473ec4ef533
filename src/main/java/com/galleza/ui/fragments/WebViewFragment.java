/*
 * Loads the URL from its arguments into a WebView with JavaScript on and zoom off, and shows a
 * progress indicator from each page start until that page finishes. newInstance stores the URL
 * under "url"; onStart reads it back and loads it when non-empty, so the page reloads every time
 * the fragment starts. The WebViewClient callbacks reach the progress view only while it is
 * non-null, because onDestroyView clears both view references.
 */
package com.galleza.ui.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.galleza.R;
import com.galleza.views.ProgressView;

public class WebViewFragment extends Fragment {

    private ProgressView progressView;
    private WebView webView;

    private static final String ARG_URL = "url";

    /**
     * The last URL loaded; onStart overwrites it from the arguments before each load.
     */
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.web_view_fragment, container, false);
        progressView = rootView.findViewById(R.id.progress);

        webView = (WebView) rootView.findViewById(R.id.NoticeWebView);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if(Build.VERSION.SDK_INT >= 21 ){
            // Only on API 21 and later; compatibility mode lets a secure page load some insecure
            // subresources instead of blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The webViewClient field is initialized when the fragment is constructed, so it already
        // exists by the time onCreateView runs.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Bundle args = getArguments();
        if (args != null) {
            url = args.getString(ARG_URL, "");
        }
        // An empty string, the default when the key is absent, skips loading.
        if (url.length() > 0) {
            reloadWebView(url);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Turns the spinner off before the reference to it is dropped.
        dismissCircularProgress();
        progressView = null;
        webView = null;
    }

    void reloadWebView(String baseUrl) {
        url = baseUrl;
        // Needs webView to be non-null, which holds only between onCreateView and onDestroyView.
        webView.loadUrl(baseUrl);
    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overrides defer to the superclass, so navigation keeps the WebView's default
            // handling.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showCircularProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissCircularProgress();
        }
    };

    private void showCircularProgress() {
        // Page callbacks can arrive after onDestroyView has cleared the view, hence the null
        // check.
        if (progressView != null) {
            progressView.setRefreshing(true);
        }
    }

    private void dismissCircularProgress() {
        if (progressView != null) {
            progressView.setRefreshing(false);
        }
    }

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }
}
