/*
 * Shows one board notice: a header with the title, date, writer and read count of a BoardListItem,
 * above a WebView that loads the notice page from UrlHelper.getNoticeUrl. onCreateView builds and
 * styles the views, and onStart takes the item from the arguments and hands it to reloadWebView.
 * After each page finishes loading, theme colors are injected and the page's HTML goes back
 * through the HTMLOUT JavaScript bridge. HtmlSourceHandler then reads the read count out of that
 * HTML, stores it in mItem and redraws the header, so mItem is shared by the UI code and the
 * handler.
 */
package com.galleza.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.galleza.utils.AnimationUtils;
import com.galleza.utils.StringUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.views.ProgressView;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class NoticeFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back through getArguments in onStart.
     */
    static final String ARG_POSITION = "position";
    static final String ARG_BOARD_ITEM = "BoardListItem";

    public TextView NoticeTitleText;
    public TextView NoticeCreateDateText;
    public TextView NoticeCreateByText;
    public TextView NoticeViewCountText;
    private View NoticeTitleLayout;

    private ProgressView progressView;
    private WebView mWebView;
    /**
     * Notice being shown. It is set from the arguments in onStart or by reloadWebView, and its
     * ReadCnt is overwritten when the loaded page reports a count.
     */
    BoardListItem mItem;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notice_fragment, container, false);

        progressView = view.findViewById(R.id.progress);

        mWebView = view.findViewById(R.id.NoticeWebView);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Set before the first load so the area behind the page already matches the theme;
        // browserThemeJS applies the same colors inside the page once it has loaded.
        int backgroundColor = ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE;
        mWebView.setBackgroundColor(backgroundColor);
        // Every navigation the WebView asks about is sent out as an ACTION_VIEW intent, and
        // returning true stops the WebView from following it, so the view stays on the notice.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                startActivity(intent);
                return true;
            }

            // Same rule for the older String callback, which platform versions without the request
            // variant call instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The spinner is shown for each page load and hidden again in onPageFinished.
                showCircularProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissCircularProgress();
                // Colors are applied after the load because the body element exists only then;
                // both statements go through a single javascript: URL.
                view.loadUrl(browserThemeJS());
                // Sends the whole document markup, wrapped in head tags, to the object registered
                // as HTMLOUT; HtmlSourceHandler later pulls the read count out of it.
                view.loadUrl("javascript:window.HTMLOUT.showHTML(" + "'<head>'" + "+document.getElementsByTagName('html')[0].innerHTML+" + "'</head>'" + ");");
                AnimationUtils.fadeIn(view, 500, null);
                super.onPageFinished(view, url);
            }

            // Builds two javascript: statements joined by a newline that set the body background
            // and text color: black on white in the light theme, white on black in the dark one.
            private String browserThemeJS() {
                boolean darkTheme = ThemeUtils.isDarkTheme();
                String colorBack = darkTheme ? "black" : "white";
                String colorText = darkTheme ? "white" : "black";
                String jsBackground = "javascript:document.body.style.setProperty(\"background-color\", \"" + colorBack + "\");";
                String jsTextColor = "javascript:document.body.style.setProperty(\"color\", \"" + colorText + "\");";
                return jsBackground + "\n" + jsTextColor;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());

        // Mixed content modes exist only from Lollipop on; compatibility mode lets a secure page
        // load some plain HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The handler keeps only a weak reference to this fragment, so the bridge held by the
        // WebView does not keep a destroyed fragment alive.
        mWebView.addJavascriptInterface(new HtmlReadJavaScriptInterface(new HtmlSourceHandler(this)), "HTMLOUT");

        // JavaScript is needed both for the injected theme script and for the HTMLOUT callback.
        mWebView.getSettings().setJavaScriptEnabled(true);

        NoticeTitleLayout = view.findViewById(R.id.NoticeTitleLayout);
        // The header stays hidden until reloadWebView has filled it from an item.
        NoticeTitleLayout.setVisibility(View.INVISIBLE);
        NoticeTitleText = NoticeTitleLayout.findViewById(R.id.NoticeTitleText);
        ViewDimension.setTextStyle(NoticeTitleText, 45);
        TextView NoticeCreateDateTitle = NoticeTitleLayout.findViewById(R.id.NoticeCreateDateTitle);
        ViewDimension.setTextStyle(NoticeCreateDateTitle, 32);
        NoticeCreateDateText = NoticeTitleLayout.findViewById(R.id.NoticeCreateDateText);
        ViewDimension.setTextStyle(NoticeCreateDateText, 32);

        TextView NoticeCreateByTitle = NoticeTitleLayout.findViewById(R.id.NoticeCreateByTitle);
        ViewDimension.setTextStyle(NoticeCreateByTitle, 32);
        NoticeCreateByText = NoticeTitleLayout.findViewById(R.id.NoticeCreateByText);
        ViewDimension.setTextStyle(NoticeCreateByText, 32);
        TextView NoticeViewCountTitle = NoticeTitleLayout.findViewById(R.id.NoticeViewCountTitle);
        ViewDimension.setTextStyle(NoticeViewCountTitle, 32);
        NoticeViewCountText = NoticeTitleLayout.findViewById(R.id.NoticeViewCountText);
        ViewDimension.setTextStyle(NoticeViewCountText, 32);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();

        if (args != null) {
            // The item is read again on every start, so coming back to the fragment reloads the
            // page and resets the header from the arguments.
            mItem = args.getParcelable(ARG_BOARD_ITEM);
        }
        // Without an item nothing loads and the header stays invisible.
        if (mItem != null) {
            reloadWebView(mItem);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner is hidden while the view still exists; the show and dismiss helpers check
        // progressView for null, so WebView callbacks that arrive after the fields are cleared do
        // nothing.
        dismissCircularProgress();
        progressView = null;
        mWebView = null;

        NoticeTitleText = null;
        NoticeCreateDateText = null;
        NoticeCreateByText = null;
        NoticeViewCountText = null;
    }

    /**
     * Needs onCreateView to have run, because it uses the WebView and the header views. It can
     * also switch to another item by replacing mItem before the header and page are refreshed.
     */
    void reloadWebView(BoardListItem item) {
        mItem = item;
        setTitles();
        NoticeTitleLayout.setVisibility(View.VISIBLE);
        String noticeUrl = UrlHelper.getNoticeUrl(mItem.Id);
        mWebView.loadUrl(noticeUrl);
    }

    /**
     * Copies four item fields into the header; ReadCnt is an int and is shown as its decimal text.
     */
    public final void setTitles() {
        NoticeTitleText.setText(mItem.Title);
        NoticeCreateDateText.setText(mItem.Date);
        NoticeCreateByText.setText(mItem.Writer);
        NoticeViewCountText.setText(String.valueOf(mItem.ReadCnt));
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

    /**
     * Packs the position and the item into the arguments bundle, so a fragment recreated by the
     * system gets them back through getArguments.
     */
    public static NoticeFragment newInstance(int index, BoardListItem item) {
        NoticeFragment f = new NoticeFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, index);
        args.putParcelable(ARG_BOARD_ITEM, item);
        f.setArguments(args);

        return f;
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread running onCreateView,
     * so setTitles touches the views on that thread. The weak reference lets the fragment be
     * collected; after that, messages are dropped by the null check.
     */
    private static class HtmlSourceHandler extends Handler {
        private WeakReference<NoticeFragment> refFragment;

        HtmlSourceHandler(NoticeFragment fragment) {
            refFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NoticeFragment fragment = refFragment.get();
            if (fragment == null) return;
            try {
                Bundle bundle = msg.getData();
                String source = bundle.getString("RESPONSE");
                if (StringUtils.isNotEmpty(source)) {
                    // CR-LF pairs are removed and the ends trimmed before the markers are searched
                    // for.
                    source = source.replaceAll("\r\n", "").trim();
                    final String KEY_LITERAL = "<!--<BLReadCnt>";
                    // The count sits between the two comment markers. For example,
                    // "<!--<BLReadCnt>42</BLReadCnt>-->" gives "42", and ReadCnt becomes 42.
                    int beginIndex = source.indexOf(KEY_LITERAL) + KEY_LITERAL.length();
                    int lastIndex = source.indexOf("</BLReadCnt>-->");
                    source = source.substring(beginIndex, lastIndex);
                    fragment.mItem.ReadCnt = Integer.parseInt(source);
                    fragment.setTitles();
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }
}
