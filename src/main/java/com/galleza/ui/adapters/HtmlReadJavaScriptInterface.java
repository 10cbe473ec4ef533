/*
 * Serves as a JavaScript bridge for a WebView. When it is exposed under SCRIPT_NAME, loading
 * SCRIPT calls showHTML with the page's html inner markup wrapped in head tags. showHTML logs that
 * markup and posts it to the handler in a Bundle under RESPONSE. Bridge methods run on a WebView
 * thread, so the handler moves the result to its own looper thread.
 */
package com.galleza.ui.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import timber.log.Timber;

public class HtmlReadJavaScriptInterface {
    public static final String RESPONSE = "RESPONSE";
    public static final String SCRIPT_NAME = "HTMLOUT";
    public static final String SCRIPT = "javascript:window."+SCRIPT_NAME+".showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";
    private final Handler handler;
    public HtmlReadJavaScriptInterface(Handler handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void showHTML(String html) {
        Timber.v(html);
        final Message msg = handler.obtainMessage();
        final Bundle data = new Bundle();
        data.putString(RESPONSE, html);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
