package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Window of a popup player view: its layout parameters, and moving (one finger) and resizing
 * (two fingers, keeping the video's aspect ratio) it on screen. A short touch that neither moved
 * nor resized the window is reported to the listener as a tap.
 */
public class PopupWindowResizeMoveMgr {

    /** Receives the taps on the popup. */
    public interface ResizeMoveMgrListener {
        /**
         * @param event the ACTION_UP event
         * @param x     x of the touch in the view
         * @param y     y of the touch in the view
         * @param type  {@link #EVENT_TAP}
         */
        void onEvent(MotionEvent event, int x, int y, int type);
    }

    public static final int EVENT_TAP = 1;

    /** Video aspect (height / width) used when the video size is unknown: 16:9. */
    private static final float DEFAULT_RATIO = 9f / 16f;

    private final View mView;
    private final ResizeMoveMgrListener mListener;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final float mRatio;
    private final int mTouchSlop;

    private long mDownTime = -1;
    private float mDownRawX, mDownRawY;
    private int mStartX, mStartY;
    private boolean mMoved;
    private boolean mResizing;
    /** After a resize the remaining finger starts a new move from where it is. */
    private boolean mReanchor;
    private float mStartSpacing;
    private int mStartWidth;

    /**
     * @param view        the popup player view, added to the window manager by its owner with
     *                    {@link #getLayoutParam()}
     * @param videoWidth  video width in pixels (0 if unknown)
     * @param videoHeight video height in pixels (0 if unknown)
     */
    public PopupWindowResizeMoveMgr(View view, int videoWidth, int videoHeight, ResizeMoveMgrListener listener) {
        mView = view;
        mListener = listener;
        Context context = view.getContext();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRatio = videoWidth > 0 && videoHeight > 0 ? videoHeight / (float) videoWidth : DEFAULT_RATIO;

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Starts at two thirds of the screen's shorter side, in the bottom right corner.
        Point screen = getScreenSize();
        setWidth(Math.min(screen.x, screen.y) * 2 / 3);
        mLayoutParams.x = screen.x - mLayoutParams.width;
        mLayoutParams.y = screen.y - mLayoutParams.height;
    }

    /** The window's layout parameters; changes made here are applied on the next move or resize. */
    public WindowManager.LayoutParams getLayoutParam() {
        return mLayoutParams;
    }

    /** Keeps the window inside the screen. */
    public void checkMovingRange() {
        Point screen = getScreenSize();
        mLayoutParams.x = Math.max(0, Math.min(mLayoutParams.x, screen.x - mLayoutParams.width));
        mLayoutParams.y = Math.max(0, Math.min(mLayoutParams.y, screen.y - mLayoutParams.height));
        update();
    }

    /** Fits the window's size to the current screen (e.g. after a rotation) and applies it. */
    public void resizePopupPlayView() {
        setWidth(mLayoutParams.width);
        checkMovingRange();
    }

    public void touchDown(MotionEvent event) {
        mDownTime = event.getDownTime();
        mDownRawX = event.getRawX();
        mDownRawY = event.getRawY();
        mStartX = mLayoutParams.x;
        mStartY = mLayoutParams.y;
        mMoved = false;
        mResizing = false;
        mReanchor = false;
    }

    public void touchMove(MotionEvent event) {
        if (mResizing) {
            if (event.getPointerCount() >= 2 && mStartSpacing > 0) {
                setWidth(Math.round(mStartWidth * spacing(event) / mStartSpacing));
                checkMovingRange();
            }
            return;
        }
        if (mReanchor) {
            mReanchor = false;
            mDownRawX = event.getRawX();
            mDownRawY = event.getRawY();
            mStartX = mLayoutParams.x;
            mStartY = mLayoutParams.y;
            return;
        }
        float dx = event.getRawX() - mDownRawX;
        float dy = event.getRawY() - mDownRawY;
        if (!mMoved && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
            return;
        }
        mMoved = true;
        mLayoutParams.x = mStartX + Math.round(dx);
        mLayoutParams.y = mStartY + Math.round(dy);
        checkMovingRange();
    }

    public void touchPointerDown(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            mResizing = true;
            mMoved = true;
            mStartSpacing = spacing(event);
            mStartWidth = mLayoutParams.width;
        }
    }

    public void touchPointerUp(MotionEvent event) {
        if (mResizing) {
            mResizing = false;
            mReanchor = true;
        }
    }

    /**
     * Ends the touch; reports a tap when it was short and, if it began with {@link #touchDown},
     * did not move or resize the window.
     */
    public void touchUp(MotionEvent event) {
        boolean moved = event.getDownTime() == mDownTime && mMoved;
        boolean shortTouch = event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout();
        mResizing = false;
        mDownTime = -1;
        if (!moved && shortTouch && mListener != null) {
            mListener.onEvent(event, (int) event.getX(), (int) event.getY(), EVENT_TAP);
        }
    }

    /** Sets the width within a third of the screen's shorter side and the screen, height by the ratio. */
    private void setWidth(int width) {
        Point screen = getScreenSize();
        int minWidth = Math.min(screen.x, screen.y) / 3;
        int maxWidth = Math.min(screen.x, Math.round(screen.y / mRatio));
        width = Math.max(minWidth, Math.min(width, maxWidth));
        mLayoutParams.width = width;
        mLayoutParams.height = Math.round(width * mRatio);
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private Point getScreenSize() {
        Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /** Applies the layout parameters to the window, once the view is shown. */
    private void update() {
        if (mView.isAttachedToWindow()) {
            mWindowManager.updateViewLayout(mView, mLayoutParams);
        }
    }
}
