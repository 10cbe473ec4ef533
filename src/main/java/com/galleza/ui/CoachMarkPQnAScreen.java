/*
 * Draws a one-off coach-mark overlay on top of an activity's content view. The overlay dims the
 * whole screen except for a transparent rectangle over a given anchor view, outlines that
 * rectangle, and pops an icon in with a scale animation. The constructor computes all positions
 * from the anchor at creation time. show() attaches the overlay, and either footer button detaches
 * it and notifies the Callback. The "show no more" button also records the current coach-mark
 * value, so canShow() returns false from then on.
 */
package com.galleza.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.galleza.R;
import com.galleza.storage.pref.P;
import com.galleza.utils.ViewDimension;

public class CoachMarkPQnAScreen implements View.OnClickListener
{
	/**
	 * A tension of 4 makes the scale animation overshoot past full size before settling.
	 */
	private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator(4.f);

	private final View coachMarkView;
	private final ViewGroup contentView;
	private Callback callback;

	public CoachMarkPQnAScreen(Activity activity, View anchorView)
	{
		final LayoutInflater inflater = LayoutInflater.from(activity);
		contentView = activity.findViewById(android.R.id.content);
		coachMarkView = inflater.inflate(R.layout.coach_mark_pqna_screen, contentView, false);
		// A clickable overlay consumes touches, so taps do not reach the views underneath it.
		coachMarkView.setClickable(true);

		initViews(activity, anchorView);
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	private DisplayCutout getDisplayCutout(Activity activity)
	{
		// Returns null if the activity, window, decor view or insets is missing.
		DisplayCutout cutout = null;

		if (activity != null)
		{
			final Window window = activity.getWindow();
			if (window != null)
			{
				final View decorView = window.peekDecorView();
				if (decorView != null)
				{
					final WindowInsets insets = decorView.getRootWindowInsets();
					if (insets != null)
					{
						cutout = insets.getDisplayCutout();
					}
				}
			}
		}

		return cutout;
	}

	//==============================================================================================================================
	//	Utility
	//==============================================================================================================================

	private void initViews(Activity activity, View anchorView)
	{
		ImageView coachMarkIcon = coachMarkView.findViewById(R.id.coach_mark_view);
		coachMarkIcon.setImageResource(R.drawable.coach_mark);
		ViewDimension.setSize(coachMarkIcon, 291, 291);

		// The anchor position is converted from window coordinates to content-view coordinates.
		// For example, an anchor at window y=300 inside content at y=80 gives 220.
		int[] location = new int[2];
		anchorView.getLocationInWindow(location);
		int[] contentLocation = new int[2];
		contentView.getLocationInWindow(contentLocation);
		location[0] -= contentLocation[0];
		location[1] -= contentLocation[1];

		int coachMarkWidth = anchorView.getMeasuredWidth();
		int coachMarkHeight = anchorView.getMeasuredHeight();

		// The icon's left edge is the anchor width minus half the icon width, so its centre sits
		// at x = anchor width. With width 1000 and an icon 300 wide, x = 850.
		int coachMarkEndLeading = coachMarkWidth - coachMarkIcon.getLayoutParams().width / 2;
		// Places the icon's bottom edge on the anchor's vertical centre. With top 220, height 100
		// and an icon 300 tall, y = 220 + 50 - 300 = -30.
		int coachMarkTopOffset = location[1] + coachMarkHeight / 2 - coachMarkIcon.getLayoutParams().height;

		ViewGroup parent = (ViewGroup) anchorView.getParent();
		float docForLeftOffset = parent.getX();
		int contentTopOffset = location[1];

		coachMarkIcon.setX(coachMarkEndLeading);
		coachMarkIcon.setY(coachMarkTopOffset);
		View coachMarkBorder = coachMarkView.findViewById(R.id.coach_mark_border);
		coachMarkBorder.getLayoutParams().height = coachMarkHeight;
		coachMarkBorder.getLayoutParams().width = coachMarkWidth;
		coachMarkBorder.setX(docForLeftOffset);
		coachMarkBorder.setY(contentTopOffset);

		// The hole uses the same left, top, width and height as the border, so the outline frames
		// exactly the undimmed area.
		Drawable drawable = this.getBackground(
				activity,
				R.color.gray_coach_mark,
				new Rect(
						(int) docForLeftOffset,
						contentTopOffset,
						coachMarkWidth + (int) docForLeftOffset,
						contentTopOffset + (int) coachMarkHeight));

		ViewCompat.setBackground(coachMarkView, drawable);

		// Hidden until after layout; the posted animate() makes it visible again with scale
		// starting near zero.
		coachMarkIcon.setVisibility(View.GONE);
		coachMarkIcon.post(() -> animate(coachMarkIcon));

		Button footerShowNoMore = coachMarkView.findViewById(R.id.footer_show_no_more);
		footerShowNoMore.setOnClickListener(this);
		ViewDimension.setHeight(footerShowNoMore, 140);
		ViewDimension.setTextStyle(footerShowNoMore, 44);

		Button exit = coachMarkView.findViewById(R.id.footer_close);
		exit.setOnClickListener(this);
		ViewDimension.setHeight(exit, 140);
		ViewDimension.setTextStyle(exit, 44);
	}

	private void animate(ImageView coachMarkIcon)
	{
		// Scale 0 keeps the icon invisible during the 250 ms start delay. Both axes then grow from
		// 0.2 to 1 over 350 ms, and a cancel snaps the icon to full size so it is never left
		// shrunk.
		coachMarkIcon.animate().cancel();
		coachMarkIcon.setScaleX(0f);
		coachMarkIcon.setScaleY(0f);

		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(coachMarkIcon, View.SCALE_Y, .2f, 1);
		objectAnimator.setDuration(350L);
		objectAnimator.setStartDelay(250L);
		objectAnimator.setInterpolator(OVERSHOOT_INTERPOLATOR);
		ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(coachMarkIcon, View.SCALE_X, .2f, 1);
		objectAnimator2.setDuration(350L);
		objectAnimator2.setStartDelay(250L);
		objectAnimator2.setInterpolator(OVERSHOOT_INTERPOLATOR);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(objectAnimator, objectAnimator2);
		animatorSet.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationCancel(Animator animation)
			{
				coachMarkIcon.setScaleX(1f);
				coachMarkIcon.setScaleY(1f);
			}
		});
		coachMarkIcon.setVisibility(View.VISIBLE);
		animatorSet.start();
	}

	/**
	 * TOP|LEFT gravity draws the bitmap unscaled from the view's top-left corner, so the hole's
	 * coordinates match the content-view coordinates used for the border.
	 */
	private Drawable getBackground(Activity activity, @ColorRes int res, Rect rect)
	{
		Bitmap bitmap = getBitmap(activity, res);

		punchAHoleInABitmap(bitmap, rect);

		BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
		bitmapDrawable.setGravity(Gravity.TOP | Gravity.LEFT);
		return bitmapDrawable;
	}

	/**
	 * Fills a bitmap the size of the default display with the resource colour; ARGB_8888 keeps an
	 * alpha channel so a hole can be cut in it.
	 */
	@NonNull
	private Bitmap getBitmap(Activity activity, @ColorRes int res)
	{
		Point point = getScreenSize(activity);

		Rect rect = new Rect(0, 0, point.x, point.y);

		int color = ContextCompat.getColor(activity, res);

		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);

		Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawPaint(paint);
		return bitmap;
	}

	/**
	 * CLEAR mode sets every pixel inside the rectangle to fully transparent rather than painting
	 * over it.
	 */
	private void punchAHoleInABitmap(Bitmap bitmap, Rect rect)
	{
		Canvas canvas = new Canvas(bitmap);

		Paint clearPaint = new Paint();
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		canvas.drawRect(rect, clearPaint);
	}

	private Point getScreenSize(Activity activity)
	{
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		return point;
	}

	/**
	 * True while the stored coach-mark version is below the current one; setHide stores the
	 * current value, making these equal.
	 */
	@UiThread
	public static boolean canShow()
	{
		return (P.settings().getCoachMarkVersion() < P.settings().getCoachMarkCurrent());
	}

	public static void setHide()
	{
		P.settings().putCoachMarkVersion(P.settings().getCoachMarkCurrent());
	}

	/**
	 * The callback is kept for hide(), which removes the overlay and then calls onHide if a
	 * callback was given.
	 */
	@UiThread
	public void show(Callback callback)
	{
		contentView.addView(coachMarkView);

		this.callback = callback;
	}

	private void hide()
	{
		contentView.removeView(coachMarkView);

		if (callback != null)
		{
			callback.onHide();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Close buttons dismiss only this time; "show no more" also persists the hidden state
		// before dismissing.
		switch (v.getId())
		{
			case R.id.footer_close:
			case R.id.close:
				hide();
				break;
			case R.id.footer_show_no_more:
				setHide();
				hide();
				break;
		}
	}

	public interface Callback
	{
		void onHide();
	}
}
