/*
 * Full-screen alert with an optional title, an HTML message and up to two buttons, using a
 * portrait or landscape layout chosen once when the dialog is built. The title and buttons start
 * hidden, and each setter shows its view only when given content, so the dialog shows just the
 * parts its caller filled in. setCancelable ties back-press cancelling to a button listener, so
 * cancelling behaves like pressing that button.
 */
package com.galleza.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.galleza.R;
import com.galleza.utils.HtmlUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;

public class MyAlertDialog extends Dialog {

  private final TextView titleView;
  private final TextView messageView;
  private final Button button1;
  private final Button button2;


  /**
   * Hides the title and both buttons up front; the message view keeps its layout visibility until
   * setMessage decides.
   */
  public MyAlertDialog(Activity activity) {
    super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    setContentView();

    titleView = findViewById(R.id.title);
    ViewDimension.setTextStyle(titleView, 50.0F);
    titleView.setVisibility(View.GONE);
    messageView = findViewById(R.id.message);

    button1 = findViewById(R.id.button1);
    ViewDimension.setTextStyle(button1, 36.0F);
    button1.setVisibility(View.GONE);

    button2 = findViewById(R.id.button2);
    ViewDimension.setTextStyle(button2, 36.0F);
    button2.setVisibility(View.GONE);
  }


  public final void setTitle(String title) {
    // Null and empty both count as no title: the old text is cleared and the view hidden.
    final boolean hasTitle = title != null && title.length() > 0;

    if (hasTitle) {
      titleView.setText(title);
      titleView.setVisibility(View.VISIBLE);
    } else {
      titleView.setText("");
      titleView.setVisibility(View.GONE);
    }
  }

  public final void setMessage(String message) {
    final boolean hasMessage = message != null && message.length() > 0;

    if (hasMessage) {
      // The message is parsed as HTML and wrapped in a SpannableString, and the scrolling movement
      // method lets long text scroll inside the view.
      final CharSequence text = HtmlUtils.fromHtml(message);
      Spannable sp = new SpannableString(text);
      messageView.setText(sp);
      ViewDimension.setTextStyle(messageView, 50.0F);
      messageView.setMovementMethod(new ScrollingMovementMethod());
      messageView.setVisibility(View.VISIBLE);
    } else {
      messageView.setText("");
      messageView.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the label and handler and reveals the button; clicking does not dismiss the dialog unless
   * the handler does so.
   */
  public final void setButton1(@StringRes int buttonText, View.OnClickListener listener) {
    button1.setText(buttonText);
    button1.setOnClickListener(listener);
    button1.setVisibility(View.VISIBLE);
  }

  public final void setButton2(@StringRes int buttonText, View.OnClickListener listener) {
    button2.setText(buttonText);
    button2.setOnClickListener(listener);
    button2.setVisibility(View.VISIBLE);
  }

  public final View getButton2() {
    return button2;
  }

  /**
   * With a listener, a cancel calls it with sender as though that view were clicked and then
   * dismisses; with null the dialog becomes non-cancelable and any earlier cancel handler is
   * removed.
   */
  public void setCancelable(View sender, View.OnClickListener listener) {
    super.setCancelable(listener != null);

    if (listener != null)
      super.setOnCancelListener(dialogInterface -> {
        listener.onClick(sender);
        MyAlertDialog.this.dismiss();
      });
    else
      super.setOnCancelListener(null);
  }

  private void setContentView() {
    // Orientation is read once here, so the dialog keeps the layout of the orientation it was
    // created in.
    if (WindowUtils.isPortrait())
      super.setContentView(R.layout.dialog_alert);
    else
      super.setContentView(R.layout.dialog_alert_land);
  }

}
