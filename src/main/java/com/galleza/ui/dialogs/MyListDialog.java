/*
 * Full-screen list dialog with a title bar, a close button, a list backed by DialogListAdapter and
 * an optional grey footer row. Callers set the items and listener, then call one of the show
 * methods. show attaches the adapter, sizes the list against the scaled screen height and scrolls
 * to the checked item. Item clicks go to the MyListDialogListener with the dialog and the clicked
 * position, and the dialog stays open unless the listener closes it.
 */
package com.galleza.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.galleza.R;
import com.galleza.utils.ColorUtils;
import com.galleza.utils.ViewDimension;
import com.galleza.utils.WindowUtils;

public class MyListDialog extends Dialog {

  /**
   * Fixed at construction: the scaled screen width in landscape, the scaled height otherwise; show
   * compares the estimated list height against it.
   */
  private final float scaledScreenHeight;
  private final TextView titleView;
  private final DialogListAdapter adapter;
  private final ListView listView;
  private MyListDialogListener listener;
  private Object tag;
  private View footerView;

  public MyListDialog(Activity activity) {
    super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    setContentView();

    ViewDimension d = ViewDimension.i();

    View titleLayout = findViewById(R.id.title_layout);
    ViewDimension.setHeight(titleLayout, 125.0F);
    titleView = titleLayout.findViewById(R.id.title);
    ViewDimension.setTextStyle(titleView, 50.0F);
    View close = titleLayout.findViewById(R.id.close);
    ViewDimension.setSize(close, 39.0F, 39.0F);
    close.setOnClickListener((v) -> MyListDialog.this.dismiss());

    adapter = new DialogListAdapter(activity);

    listView = findViewById(R.id.DialogListView);
    // Clicks are ignored while no listener is set.
    listView.setOnItemClickListener((parent, view, position, id) -> {
      if (null != listener)
        listener.onItemClicked(MyListDialog.this, position);
    });

    scaledScreenHeight = WindowUtils.isLandscape() ? d.getScaledScreenWidth() : d.getScaledScreenHeight();
  }

  public void show(@StringRes int text) {
    final Context context = getContext();
    show(context.getString(text));
  }

  /**
   * Builds a new footer row with the text in grey at a smaller size and no checkbox, replaces any
   * earlier footer, then shows the dialog.
   */
  public void show(String text) {
    DialogListAdapter.ViewHolder holder = new DialogListAdapter.ViewHolder(adapter.lf);
    holder.Title.setText(text);
    ViewDimension.setTextStyle(holder.Title, 40.0F);
    holder.Title.setTextColor(ColorUtils.parseColor("#AAAAAA"));
    holder.DialogItemSelect.setVisibility(View.GONE);

    if (null != footerView)
      listView.removeFooterView(footerView);
    footerView = holder.convertView;
    // isSelectable false keeps the footer from firing the item click listener.
    listView.addFooterView(footerView, null, false);

    this.show();
  }

  @Override public void show() {
    super.show();

    // Footers are added before this call in show(String); platforms before KitKat require footers
    // to be added before the adapter is set.
    listView.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    // Three rows are added to the item count: with an item height of 100 and 5 items the estimate
    // is 800, and against a scaled screen height of 700 the list is capped at 420.
    float listHeight = adapter.ItemHeight * (adapter.getCount() + 3);

    // WRAP_CONTENT is kept when the estimate fits.
    int maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    if (listHeight > scaledScreenHeight)
      maxHeight = (int) (scaledScreenHeight * 0.6);

    // Caps the list height when the items would not fit on screen
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = maxHeight;                                                      // Sets the list height
    listView.setLayoutParams(params);
    // forceLayout and invalidating the parent apply the new height while the dialog is already
    // showing.
    listView.forceLayout();
    ((ViewGroup) listView.getParent()).invalidate();

    // Scrolls to the first checked row; -1 means none is checked and no selection is made.
    int checkedItemPosition = adapter.getItemChecked();
    if (checkedItemPosition >= 0) {
      listView.setSelection(checkedItemPosition);
    }
  }

  /**
   * Also wires the wrapper layout, so a tap on it dismisses only when cancel is true.
   */
  @Override public void setCanceledOnTouchOutside(boolean cancel) {
    super.setCanceledOnTouchOutside(cancel);

    findViewById(R.id.layout_wrapper).setOnClickListener((view) -> {
      if (cancel)
        dismiss();
    });
  }

  @Override public void setTitle(@StringRes int resId) {
    Context context = getContext();
    setTitle(context.getString(resId));
  }

  @Override public final void setTitle(CharSequence text) {
    titleView.setText(text);
  }

  /**
   * Items must be Strings for this cast to succeed.
   */
  public final String getItem(int position) {
    return (String) adapter.getItem(position);
  }

  public final void setSingleChoiceItems(CharSequence[] items, MyListDialogListener listener) {
    adapter.setItems(items);
    this.listener = listener;
  }

  /**
   * checkedItem preselects a row and turns on checkboxes, and show later scrolls to it; a position
   * outside the list leaves no row checked.
   */
  public final void setSingleChoiceItems(CharSequence[] items, int checkedItem, MyListDialogListener listener) {
    adapter.setItems(items);
    adapter.setItemChecked(checkedItem);
    this.listener = listener;
  }

  /**
   * Sends no data-change notification, so the change appears when the rows next rebind.
   */
  public void setItemChecked(int position, boolean value) {
    adapter.setItemChecked(position, value);
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public Object getTag() {
    return tag;
  }

  /**
   * Layout is chosen by orientation once, during construction.
   */
  private void setContentView() {
    if (WindowUtils.isPortrait())
      super.setContentView(R.layout.dialog_list);
    else
      super.setContentView(R.layout.dialog_list_land);
  }

  public interface MyListDialogListener {
    void onItemClicked(MyListDialog dialog, int which);
  }


}
