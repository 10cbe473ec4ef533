/*
 * Draws a horizontal track with a progress part and a round thumb, and turns touches into values.
 * Three ints hold the range and the current value; clamp keeps the current value inside the range.
 * A touch x is mapped to a value in trackTouch, and onDraw maps the value back to an x over the
 * same inset span, so the thumb stays under the finger. While a drag lasts, calls to
 * setCurrentValue are ignored.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import kr.ixtevio.lib.zoneplayer.R;

/**
 * Seek bar of the popup players: a track over the range set with {@link #setRangeValues(int, int)}
 * and one thumb at the current value. Dragging the thumb reports the values while moving and the
 * value where it is let go. Values are whole numbers (milliseconds in the players) and are
 * handed to the listener as {@link Integer}.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    /** Changes of the bar made by the user. */
    public interface OnRangeSeekBarChangeListener {
        /** While dragging: the range start and the value under the thumb. */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue);

        /** The thumb was let go at this value. */
        void onStopTrackingTouch(RangeSeekBar bar, Object value);
    }

    /**
     * Invariant: mMinValue <= mCurrentValue <= mMaxValue, kept by setRangeValues and clamp.
     */
    private int mMinValue = 0;
    private int mMaxValue = 0;
    private int mCurrentValue = 0;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it blocks setCurrentValue and
     * enlarges the thumb.
     */
    private boolean mDragging;
    private OnRangeSeekBarChangeListener mListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel sizes worked out in init from dp, e.g. density 2 gives a 16px thumb radius and a 6px
     * track.
     */
    private float mThumbRadius;
    private float mTrackHeight;

    public RangeSeekBar(Context context) {
        super(context);
        init(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mThumbRadius = 8 * density;
        mTrackHeight = 3 * density;
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.zp_text_sub));
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.zp_accent));
        mThumbPaint.setColor(ContextCompat.getColor(context, R.color.zp_white));
        setFocusable(true);
    }

    public void setOnRangeSeekBarListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    /** Sets the range; the current value is kept inside it. */
    public void setRangeValues(int minValue, int maxValue) {
        mMinValue = minValue;
        // The maximum is never below the minimum: setRangeValues(5000, 1000) gives the range
        // 5000..5000, and touches are then ignored.
        mMaxValue = Math.max(minValue, maxValue);
        // Re-clamp so a value left from an older, wider range does not fall outside the new one.
        mCurrentValue = clamp(mCurrentValue);
        invalidate();
    }

    /** Moves the thumb, unless the user is dragging it. */
    public void setCurrentValue(int value) {
        // Playback updates arriving mid-drag would pull the thumb away from the finger, so they
        // are dropped.
        if (mDragging) {
            return;
        }
        mCurrentValue = clamp(value);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar or an empty range returns false, so the view takes no part in the
        // gesture.
        if (!isEnabled() || mMaxValue <= mMinValue) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a scrolling parent from taking over the drag once the finger moves.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // A press jumps the thumb to the touch point and reports that value at once.
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    trackTouch(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // The up position is tracked first, so onStopTrackingTouch gets the value
                    // under the finger as it lifts.
                    trackTouch(event);
                    mDragging = false;
                    setPressed(false);
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this, Integer.valueOf(mCurrentValue));
                    }
                }
                return true;
            // A cancelled drag reports no stop value; the thumb stays at the last tracked value
            // until setCurrentValue moves it.
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                setPressed(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTouch(MotionEvent event) {
        float left = getPaddingLeft() + mThumbRadius;
        // The span is inset by the thumb radius on both sides, as in onDraw, so the thumb circle
        // fits at either end.
        float width = getWidth() - getPaddingRight() - mThumbRadius - left;
        if (width <= 0) {
            return;
        }
        // Example: left 20, width 200, x 120 gives ratio 0.5; with range 0..10000 the value
        // becomes 5000. Touches past either end are held to 0 or 1.
        float ratio = Math.max(0f, Math.min(1f, (event.getX() - left) / width));
        mCurrentValue = clamp(mMinValue + Math.round(ratio * (mMaxValue - mMinValue)));
        invalidate();
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, Integer.valueOf(mMinValue), Integer.valueOf(mCurrentValue));
        }
    }

    private int clamp(int value) {
        return Math.max(mMinValue, Math.min(value, mMaxValue));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the thumb's diameter plus padding, e.g. radius 16 gives 32px plus top
        // and bottom padding; resolveSize still respects the parent's spec.
        int minHeight = (int) Math.ceil(2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + mThumbRadius;
        float right = getWidth() - getPaddingRight() - mThumbRadius;
        if (right <= left) {
            return;
        }
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // An empty range gives ratio 0, so the thumb sits at the left end.
        float ratio = mMaxValue > mMinValue ? (mCurrentValue - mMinValue) / (float) (mMaxValue - mMinValue) : 0f;
        float thumbX = left + (right - left) * ratio;

        // The full track is drawn first and the progress part over it, up to the thumb's x.
        canvas.drawRect(left, centerY - mTrackHeight / 2, right, centerY + mTrackHeight / 2, mTrackPaint);
        canvas.drawRect(left, centerY - mTrackHeight / 2, thumbX, centerY + mTrackHeight / 2, mProgressPaint);
        // The thumb is drawn last, on top, and is 1.25 times larger while dragging.
        canvas.drawCircle(thumbX, centerY, mDragging ? mThumbRadius * 1.25f : mThumbRadius, mThumbPaint);
    }
}
