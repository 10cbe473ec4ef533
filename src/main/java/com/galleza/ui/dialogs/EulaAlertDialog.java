/*
 * Full-screen dialog that shows the EULA page in a WebView with Yes and No buttons. The page comes
 * from a network URL when a connection exists and from another resource string otherwise. After
 * loading it is recoloured to match the current light or dark theme. Button clicks go through
 * internal listeners that forward to the callbacks set by the owner and then dismiss the dialog,
 * so both setters need to be called before the user can press a button.
 */
package com.galleza.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.galleza.App;
import com.galleza.R;
import com.galleza.utils.AnimationUtils;
import com.galleza.utils.ThemeUtils;
import com.galleza.utils.ViewDimension;

class EulaAlertDialog extends Dialog {

  private DialogInterface.OnClickListener eulaYesClickListener;
  private DialogInterface.OnClickListener eulaNoClickListener;
  /**
   * Reports the Yes click to the owner as BUTTON_POSITIVE, then closes the dialog itself, so the
   * owner's callback need not dismiss it.
   */
  private final View.OnClickListener eulaYesClickInternalListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      eulaYesClickListener.onClick(EulaAlertDialog.this, BUTTON_POSITIVE);
      EulaAlertDialog.this.dismiss();
    }
  };
  private final View.OnClickListener eulaNoClickInternalListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      eulaNoClickListener.onClick(EulaAlertDialog.this, BUTTON_NEGATIVE);
      EulaAlertDialog.this.dismiss();
    }
  };


  EulaAlertDialog(Context context) {
    // The translucent, title-less full-screen theme makes the dialog window cover the whole screen
    // and leaves all framing to the layout.
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    super.setContentView(R.layout.dialog_alert_eula);

    initViews();
  }

  void setEulaYesClickedListener(DialogInterface.OnClickListener listener) {
    eulaYesClickListener = listener;
  }

  void setEulaNoClickedListener(DialogInterface.OnClickListener listener) {
    eulaNoClickListener = listener;
  }

  private void initViews() {
    Context context = getContext();

    ViewDimension.setTextStyle(findViewById(R.id.eula_title), 64.0F);

    WebView webView = findViewById(R.id.eula_content);

    // Mixed-content mode exists from Lollipop on; compatibility mode lets an HTTPS page load some
    // HTTP resources.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    // Setting the background before loading keeps the blank view in theme colours until the page
    // appears.
    webView.setBackgroundColor(ThemeUtils.isDarkTheme() ? Color.BLACK : Color.WHITE);

    // JavaScript must be on for the javascript: URL run in onPageFinished to restyle the page.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      // Builds two statements that set the body's background and text colour: black background
      // with white text in dark theme, the reverse otherwise.
      private String browserThemeJS() {
        boolean dark = ThemeUtils.isDarkTheme();

        String js_bg = "javascript:document.body.style.setProperty(\"background-color\", \"" + (dark ? "black" : "white") + "\");";
        String js_fg = "javascript:document.body.style.setProperty(\"color\", \"" + (dark ? "white" : "black") + "\");";
        return js_bg + "\n" + js_fg;
      }

      @Override public void onPageFinished(WebView view, String url) {
        // Loading a javascript: URL runs the script in the current page instead of navigating,
        // then the view fades in over 500 ms.
        view.loadUrl(browserThemeJS());
        AnimationUtils.fadeIn(view, 500L, null);
        super.onPageFinished(view, url);
      }
    });

    // Network availability picks the source: the online URL string or the other string resource.
    if (App.hasNetwork())
      webView.loadUrl(context.getString(R.string.assert_eula_url));
    else
      webView.loadUrl(context.getString(R.string.assert_eula));

    Button eulaYesBtn = findViewById(R.id.eula_yes);
    eulaYesBtn.setOnClickListener(eulaYesClickInternalListener);
    ViewDimension.setTextStyle(eulaYesBtn, 36.0F);

    Button eulaNoBtn = findViewById(R.id.eula_no);
    eulaNoBtn.setOnClickListener(eulaNoClickInternalListener);
    ViewDimension.setTextStyle(eulaNoBtn, 36.0F);
  }
}
