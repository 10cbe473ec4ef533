/*
 * Shows one news item as a header with title, date, writer and read count, above a WebView that
 * loads the item's news page by its Id. After every page load the fragment injects a script that
 * sends the page's HTML to the "HTMLOUT" JavaScript interface, which routes it to
 * HtmlSourceHandler. The handler cuts the read count out of a comment marker in that HTML and
 * refreshes the header. Links tapped inside the page are handed to other apps through ACTION_VIEW
 * intents instead of loading in the WebView. The item comes from the fragment arguments and is
 * reloaded on every onStart.
 */
package com.galleza.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galleza.R;
import com.galleza.data.BoardListItem;
import com.galleza.net.UrlHelper;
import com.galleza.ui.adapters.HtmlReadJavaScriptInterface;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.views.ProgressView;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class NewsFragment extends Fragment {
    static final String ARG_POSITION = "position";

    static final String ARG_BOARD_ITEM = "BoardListItem";

    private WebView mWebView;
    private View NewsTitleLayout;
    public TextView NewsViewCountText;
    public TextView NewsCreateByText;
    public TextView NewsCreateDateText;
    public TextView NewsTitleText;

    BoardListItem mItem;
    private ProgressView progressView;

    /**
     * Packs position and item into the argument bundle so they survive fragment recreation;
     * onStart reads the item back.
     */
    public static NewsFragment newInstance(int position, BoardListItem item) {
        NewsFragment f = new NewsFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putParcelable(ARG_BOARD_ITEM, item);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_fragment, container, false);

        progressView = view.findViewById(R.id.progress);

        mWebView = view.findViewById(R.id.NewsWebView);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebViewClient(new WebViewClient() {

            // Both overloads send the URL to an external viewer and return true so the WebView
            // itself never navigates away; this one serves older platform versions. When no app
            // can handle the URL, the failure is only logged.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Timber.e(ex);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Timber.e(ex);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showCircularProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissCircularProgress();
                // The page can finish after onDestroyView has cleared mWebView, so the script is
                // injected only while the view exists. It wraps the html element's inner HTML in
                // head tags and passes it to HTMLOUT.showHTML.
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Registered under "HTMLOUT", the same name the injected script calls; renaming one
        // without the other stops read count updates without any error.
        mWebView.addJavascriptInterface(new HtmlReadJavaScriptInterface(new HtmlSourceHandler(this)), "HTMLOUT");
        mWebView.getSettings().setJavaScriptEnabled(true);

        NewsTitleLayout = view.findViewById(R.id.NewsTitleLayout);
        // Hidden until reloadWebView fills it and shows it, so empty labels are never displayed.
        NewsTitleLayout.setVisibility(View.INVISIBLE);
        NewsTitleText = NewsTitleLayout.findViewById(R.id.NewsTitleText);
        ViewDimension.setTextStyle(NewsTitleText, 45f);
        ViewDimension.setTextStyle((TextView) NewsTitleLayout.findViewById(R.id.NewsCreateDateTitle), 32f);
        NewsCreateDateText = NewsTitleLayout.findViewById(R.id.NewsCreateDateText);
        ViewDimension.setTextStyle(NewsCreateDateText, 32f);
        ViewDimension.setTextStyle((TextView) NewsTitleLayout.findViewById(R.id.NewsCreateByTitle), 32f);
        NewsCreateByText = NewsTitleLayout.findViewById(R.id.NewsCreateByText);
        ViewDimension.setTextStyle(NewsCreateByText, 32f);
        ViewDimension.setTextStyle((TextView) NewsTitleLayout.findViewById(R.id.NewsViewCountTitle), 32f);
        NewsViewCountText = NewsTitleLayout.findViewById(R.id.NewsViewCountText);
        ViewDimension.setTextStyle(NewsViewCountText, 32f);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments are re-read on each start, so the page reloads every time the fragment starts
        // again.
        Bundle args = getArguments();

        if (args != null) {
            mItem = args.getParcelable(ARG_BOARD_ITEM);
        }

        if (mItem != null)
            reloadWebView(mItem);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissCircularProgress();
        progressView = null;
        mWebView = null;

        NewsTitleText = null;
        NewsCreateDateText = null;
        NewsCreateByText = null;
        NewsViewCountText = null;
    }

    /**
     * Requires onCreateView to have run, since it touches the header views and mWebView directly.
     */
    void reloadWebView(BoardListItem item) {
        this.mItem = item;
        setTitles();

        NewsTitleLayout.setVisibility(View.VISIBLE);
        String url = UrlHelper.getNewsUrl(mItem.Id);

        mWebView.loadUrl(url);
    }

    public final void setTitles() {
        NewsTitleText.setText(mItem.Title);
        NewsCreateDateText.setText(mItem.Date);
        NewsCreateByText.setText(mItem.Writer);
        NewsViewCountText.setText(String.valueOf(mItem.ReadCnt));
    }

    private void showCircularProgress() {
        if (progressView != null)
            progressView.setRefreshing(true);
    }

    private void dismissCircularProgress() {
        if (progressView != null)
            progressView.setRefreshing(false);
    }

    private static class HtmlSourceHandler extends Handler {

        /**
         * Weak, so a pending message does not keep a destroyed fragment in memory.
         */
        private WeakReference<NewsFragment> refFragment;

        HtmlSourceHandler(NewsFragment fragment) {
            refFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NewsFragment fragment = refFragment.get();
            if (fragment == null) {
                return;
            }

            try {
                Bundle bundle = msg.getData();
                String html = bundle.getString("RESPONSE");
                // Line breaks are stripped, then the text between "<!--<BLReadCnt>" and
                // "</BLReadCnt>-->" is taken; 15 is the length of the opening marker. For
                // "...<!--<BLReadCnt>42</BLReadCnt>-->..." the read count becomes 42.
                if (StringUtils.isNotEmpty(html)) {
                    html = html.replaceAll("\r\n", "").trim();
                    int indexStart = html.indexOf("<!--<BLReadCnt>");
                    int indexEnd = html.indexOf("</BLReadCnt>-->");
                    html = html.substring(indexStart + 15, indexEnd);

                    fragment.mItem.ReadCnt = Integer.parseInt(html);
                    fragment.setTitles();
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
    }
}
