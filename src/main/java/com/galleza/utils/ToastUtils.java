/*
 * Shows short toasts whose text is wrapped in a black font tag and rendered as HTML. When a
 * default view exists, the toast background is tinted from a color resource. The debugToast
 * variants show only in debuggable builds.
 */
package com.galleza.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.galleza.App;
import com.galleza.R;

public final class ToastUtils {

	private static Toast initToast(Context context) {
		return Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}
	
	private static void setTextAndShow(Toast toast, CharSequence text) {
		if (toast == null) return;
		if (toast.getView() != null) {
			int color = ResUtils.getColor(R.color.pager_bullet_on);
			toast.getView().setBackgroundColor(color);
		}

		toast.setText(HtmlUtils.fromHtml(String.format("<font color='#000000'>%s</font>", text)));
		toast.show();
	}
	
	public static void showToast(Context context, CharSequence text) {
		Toast toast = initToast(context);		
		setTextAndShow(toast, text);
		
	}
	
	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}
	
	/**
	 * The int argument is applied as the toast's gravity with zero offsets; the length stays
	 * LENGTH_SHORT from initToast.
	 */
	public static void showToast(Context context, CharSequence text, int duration) {
		Toast toast = initToast(context);
		toast.setGravity(duration, 0, 0);
		setTextAndShow(toast, text);
		
	}

	/**
	 * Posts to the UI thread, so it can be called from a background thread.
	 */
	public static void debugToast(Activity activity, final String text) {
		if (showToast()) activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
	}

	public static void debugToast(final String text) {
		if (showToast()) Toast.makeText(App.i(), text, Toast.LENGTH_SHORT).show();
	}

	private static boolean showToast() {
		return App.debuggable;
	}
}
