package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;

/**
 * Seek bar of the full-screen players. Besides the progress it draws the bookmarks, the furthest
 * point reached (when seeking is capped there) and the A-B repeat section. All positions are in
 * milliseconds, the unit of the bar's progress and max.
 */
public class BaseSeekBar extends SeekBar {

    /** {@link #setRepeatSection(long)}: the section was cleared. */
    public static final int REPEAT_CLEARED = 1001;
    /** {@link #setRepeatSection(long)}: the start of the section was set. */
    public static final int REPEAT_START = 1002;
    /** {@link #setRepeatSection(long)}: the end was set, the section repeats. */
    public static final int REPEAT_END = 1003;
    /** {@link #setRepeatSection(long)}: the end is closer to the start than this. */
    public static final int REPEAT_TOO_SHORT = -1;
    /** {@link #setRepeatSection(long)}: the end is not after the start. */
    public static final int REPEAT_INVALID = -2;

    /** Shortest repeat section, in milliseconds. */
    private static final long REPEAT_MIN_LENGTH = 1000;

    private final ArrayList<Integer> mBookmarks = new ArrayList<>();
    private long mMaxTimeCur = -1;
    private long mRepeatStart = -1;
    private long mRepeatEnd = -1;

    /** Display density; marker sizes are corrected with it. */
    private float mDensity;
    private final Paint mBookmarkPaint = new Paint();
    private final Paint mMaxTimePaint = new Paint();
    private final Paint mRepeatPaint = new Paint();

    public BaseSeekBar(Context context) {
        super(context);
        init(context);
    }

    public BaseSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mMaxTimePaint.setColor(ContextCompat.getColor(context, R.color.zp_marker_max));
        mRepeatPaint.setColor(ContextCompat.getColor(context, R.color.zp_repeat_on));
        mRepeatPaint.setAlpha(0x99);
    }

    /**
     * Takes the density of the display the bar is shown on, for the size of the markers.
     */
    public void setCorrectionOffset(DisplayMetrics metrics) {
        mDensity = metrics.density;
        invalidate();
    }

    /**
     * Adds a bookmark marker at the given position, in the colour read through the given context.
     * Markers keep the order they were added in, the order of the bookmark list.
     */
    public void addDrawBookmark(Context context, int position) {
        mBookmarkPaint.setColor(ContextCompat.getColor(context, R.color.zp_marker_bookmark));
        mBookmarks.add(position);
        invalidate();
    }

    /**
     * Removes the marker at the given index (the bookmark's index in the list).
     */
    public void removeDrawBookmark(int index) {
        if (index >= 0 && index < mBookmarks.size()) {
            mBookmarks.remove(index);
            invalidate();
        }
    }

    /** Sets the furthest point reached, drawn as a marker. */
    public void setMaxTimeCur(long position) {
        mMaxTimeCur = position;
        invalidate();
    }

    /** Moves the furthest-point marker forward while playback goes past it. */
    public void renewMaxTimeCur(int position) {
        if (position > mMaxTimeCur) {
            mMaxTimeCur = position;
            invalidate();
        }
    }

    /**
     * Steps the A-B repeat section with the current position: the first call sets the start, the
     * second the end, the third clears it.
     *
     * @return {@link #REPEAT_START}, {@link #REPEAT_END} or {@link #REPEAT_CLEARED}; or
     * {@link #REPEAT_INVALID} / {@link #REPEAT_TOO_SHORT} when the end is refused (the start stays)
     */
    public int setRepeatSection(long position) {
        if (mRepeatStart < 0) {
            mRepeatStart = position;
            mRepeatEnd = -1;
            invalidate();
            return REPEAT_START;
        }
        if (mRepeatEnd < 0) {
            if (position <= mRepeatStart) {
                return REPEAT_INVALID;
            }
            if (position - mRepeatStart < REPEAT_MIN_LENGTH) {
                return REPEAT_TOO_SHORT;
            }
            mRepeatEnd = position;
            invalidate();
            return REPEAT_END;
        }
        mRepeatStart = -1;
        mRepeatEnd = -1;
        invalidate();
        return REPEAT_CLEARED;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int max = getMax();
        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (max <= 0 || trackWidth <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float halfHeight = 6 * mDensity;
        float halfWidth = 1.5f * mDensity;

        if (mRepeatStart >= 0) {
            float startX = toX(mRepeatStart, max, trackWidth);
            float endX = mRepeatEnd >= 0 ? toX(mRepeatEnd, max, trackWidth) : startX + 2 * halfWidth;
            canvas.drawRect(startX, centerY - halfHeight, endX, centerY + halfHeight, mRepeatPaint);
        }
        for (int position : mBookmarks) {
            float x = toX(position, max, trackWidth);
            canvas.drawRect(x - halfWidth, centerY - halfHeight, x + halfWidth, centerY + halfHeight, mBookmarkPaint);
        }
        if (mMaxTimeCur >= 0) {
            float x = toX(mMaxTimeCur, max, trackWidth);
            canvas.drawRect(x - halfWidth, centerY - halfHeight, x + halfWidth, centerY + halfHeight, mMaxTimePaint);
        }
    }

    private float toX(long position, int max, int trackWidth) {
        long clamped = Math.max(0, Math.min(position, max));
        return getPaddingLeft() + trackWidth * (clamped / (float) max);
    }
}
