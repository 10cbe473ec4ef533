/*
 * A FrameLayout that behaves as one pressable button: it takes every touch away from its children
 * and drives its own pressed state and click.
 */
package com.galleza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class IndicatorLayout extends FrameLayout {

    public IndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 1. 자식뷰에 onTouch이벤트가 전달안됨
     * 2. Down 이벤트를 여기서 다 처리 (pressed 상태를)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                // Returning true on DOWN keeps the rest of the gesture coming to this view.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float x = event.getX();
                float y = event.getY();
                // Coordinates are relative to this view, so a release exactly at 0 or on the far
                // edge counts as outside.
                boolean isInside = (x > 0 && x < getWidth() && y > 0 && y < getHeight());
                if (isPressed()) {
                    setPressed(false);
                    // A click fires only for ACTION_UP inside the bounds after a press; CANCEL
                    // only clears the pressed state.
                    if (isInside && event.getAction() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * 1. 자식 터치 이벤트 전달 막음
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
