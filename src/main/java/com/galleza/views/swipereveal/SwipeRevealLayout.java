/*
 * Places the secondary view flush against the right padding edge and lays the main view over it,
 * shifted left by the secondary width when open. ViewDragHelper does the dragging: touch events
 * pass to it, its callback keeps the main view between the closed and fully open positions, and
 * computeScroll advances its settle animation. Every state change goes through setState, which
 * tells the binder listener used by ViewBinderHelper and an optional view holder listener.
 * Children must come from inflation, because onFinishInflate is where the two views are picked.
 */
package com.galleza.views.swipereveal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Row whose main view (the last child) slides left to reveal the view behind it (the first child,
 * kept at the right edge). States: 0 closed, 1 dragging or settling, 2 open.
 */
public class SwipeRevealLayout extends ViewGroup {

    public static final int STATE_CLOSE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_OPEN = 2;

    public interface DragStateChangeListener {
        void onDragStateChanged(int state);
    }

    private final ViewDragHelper dragHelper;
    private View secondaryView;
    private View mainView;
    private int state = STATE_CLOSE;
    private boolean locked;
    /**
     * Package-private so that ViewBinderHelper can replace it on each bind. It is kept apart from
     * viewHolderListener, so rebinding does not drop the view holder's own listener.
     */
    DragStateChangeListener binderListener;
    private DragStateChangeListener viewHolderListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                // Only the main view can be captured, and none at all while locked.
                return !locked && child == mainView;
            }

            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                // Keeps the main view's left edge between paddingLeft minus the secondary width
                // (fully open) and paddingLeft (closed); with padding 0 and a 200 px secondary
                // view, the range is -200 to 0.
                return Math.max(getPaddingLeft() - secondaryView.getWidth(), Math.min(left, getPaddingLeft()));
            }

            @Override
            public int getViewHorizontalDragRange(@NonNull View child) {
                // A non-zero range tells ViewDragHelper that the main view can be dragged
                // sideways.
                return secondaryView.getWidth();
            }

            @Override
            public void onViewReleased(@NonNull View child, float xvel, float yvel) {
                // Opens when flung left or released past half of the hidden width.
                final boolean open = xvel < 0 || (xvel == 0 && getPaddingLeft() - child.getLeft() > secondaryView.getWidth() / 2);
                // A rightward fling always closes. With no velocity and a 200 px secondary view, a
                // left edge at -120 is 120 px past the start, more than 100, so it opens; at -80
                // it closes.
                if (open) open(true);
                else close(true);
            }

            @Override
            public void onViewDragStateChanged(int dragState) {
                // When a drag or settle ends, the state is read back from where the main view
                // stopped, so an animated open or close sets STATE_OPEN or STATE_CLOSE here rather
                // than in moveTo.
                if (dragState == ViewDragHelper.STATE_IDLE)
                    setState(mainView.getLeft() < getPaddingLeft() ? STATE_OPEN : STATE_CLOSE);
                else
                    setState(STATE_DRAGGING);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        secondaryView = getChildAt(0);
        // The first child is the view revealed behind and the last is the one that slides; any
        // children between them are neither measured nor laid out.
        mainView = getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mainView, widthMeasureSpec, heightMeasureSpec);
        // The row's size comes from the main view alone. The secondary view is then measured to
        // the row's content height and keeps the width from its own layout params.
        final int width = resolveSize(mainView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        final int height = resolveSize(mainView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        final int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        secondaryView.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(),
                secondaryView.getLayoutParams().width), childHeight);
        // The main view is forced to the full content width, so when closed it covers the
        // secondary view completely.
        mainView.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY), childHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int right = r - l - getPaddingRight();
        secondaryView.layout(right - secondaryView.getMeasuredWidth(), getPaddingTop(), right,
                getPaddingTop() + secondaryView.getMeasuredHeight());
        // Position depends only on state: open shifts the main view a full secondary width to the
        // left, and any other state, dragging included, puts it at the closed position.
        final int left = getPaddingLeft() - (state == STATE_OPEN ? secondaryView.getMeasuredWidth() : 0);
        mainView.layout(left, getPaddingTop(), left + mainView.getMeasuredWidth(),
                getPaddingTop() + mainView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture's events coming here once the helper is
        // tracking it.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle animation and asks for another frame until ViewDragHelper
        // reports that it has finished.
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    public void open(boolean animate) {
        // Before the first layout the width is 0, so no animation runs; the state still becomes
        // open, and onLayout places the view using the measured width.
        moveTo(getPaddingLeft() - secondaryView.getWidth(), STATE_OPEN, animate);
    }

    public void close(boolean animate) {
        moveTo(getPaddingLeft(), STATE_CLOSE, animate);
    }

    public int getState() {
        return state;
    }

    public void setViewHolderListener(DragStateChangeListener listener) {
        viewHolderListener = listener;
    }

    /**
     * Only new drags are refused while locked; open and close still move the row.
     */
    void setLockDrag(boolean locked) {
        this.locked = locked;
    }

    private void moveTo(int left, int newState, boolean animate) {
        // smoothSlideViewTo returns false when the view is already at the target. In that case,
        // and whenever animate is false, any running settle is aborted, the state is set directly,
        // and requestLayout lets onLayout move the view.
        if (animate && dragHelper.smoothSlideViewTo(mainView, left, mainView.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
            return;
        }
        dragHelper.abort();
        setState(newState);
        requestLayout();
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        if (binderListener != null) binderListener.onDragStateChanged(newState);
        // The binder listener runs first, so ViewBinderHelper's saved state is updated before the
        // view holder hears of the change.
        if (viewHolderListener != null) viewHolderListener.onDragStateChanged(newState);
    }
}
