/*
 * Wraps a WebView so that a host activity handles page events through one Listener. setListener
 * installs a WebViewClient and a download listener that forward each callback, while addHttpHeader
 * fills a map that the loadUrl override sends with each load. Navigation to schemes other than
 * http and https is cancelled inside the view and handed to the listener instead. setListener must
 * run before the first load, or page events are not forwarded; the settings helpers, back handling
 * and handleDownload can be called in any order.
 */
package com.galleza.views;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView that reports page events and downloads to one listener, and sends extra HTTP headers
 * with every URL it loads.
 */
public class AdvancedWebView extends WebView {

    /**
     * Each of the five methods is called from the client or the download listener that setListener
     * installs.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength,
                                 String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    /**
     * These are the headers that loadUrl sends; calling addHttpHeader again with the same name
     * replaces the earlier value.
     */
    private final Map<String, String> httpHeaders = new HashMap<>();
    private Listener listener;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The client and the download lambda capture the listener argument, not the field, so each
     * call installs new ones bound to the new listener.
     */
    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are dropped, so one broken
                // asset does not mark the whole page failed.
                if (request.isForMainFrame())
                    listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()),
                            request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Pages other than http(s) belong to other apps.
                final String scheme = request.getUrl().getScheme();
                // Returning false lets the WebView load http and https pages itself; any other
                // scheme, e.g. a mailto link, goes to the listener, and returning true cancels the
                // load.
                if ("http".equals(scheme) || "https".equals(scheme)) return false;
                listener.onExternalPageRequest(request.getUrl().toString());
                return true;
            }
        });
        // guessFileName builds the suggested name from the URL, the Content-Disposition header and
        // the MIME type before the listener sees it.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                listener.onDownloadRequested(url, android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent));
    }

    public void addHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    public void setMixedContentAllowed(boolean allowed) {
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /**
     * Desktop mode asks for wide pages: a desktop user agent and a wide viewport.
     */
    public void setDesktopMode(boolean enabled) {
        final WebSettings settings = getSettings();
        // Dropping "Mobile" from the current agent string asks sites for desktop layouts; null
        // restores the WebView's default agent, so turning desktop mode off undoes the change.
        settings.setUserAgentString(enabled ? settings.getUserAgentString().replace("Mobile", "") : null);
        settings.setUseWideViewPort(enabled);
        // Overview mode zooms out so that the wide viewport fits the screen width.
        settings.setLoadWithOverviewMode(enabled);
    }

    @Override
    public void loadUrl(String url) {
        // Only this one-argument overload adds the stored headers; calling the two-argument
        // loadUrl directly bypasses the map.
        super.loadUrl(url, httpHeaders);
    }

    /**
     * Goes one page back when it can; returns false then, true when the caller should handle back.
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        // After destroy the view must not be used again.
        destroy();
    }

    /**
     * This view starts no activity for a result, so it consumes none.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Hands the download to the system's DownloadManager; false when it could not be queued.
     */
    public static boolean handleDownload(Context context, String url, String suggestedFilename) {
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // getSystemService can return null when the service is unavailable, and that is reported
        // as not queued.
        if (dm == null) return false;
        try {
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves the file under the public Downloads folder with the suggested name; a failure
            // here or in enqueue falls into the catch below.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, suggestedFilename);
            dm.enqueue(request);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
