/*
 * Shows one centred ImageView whose drawable follows the liked flag. The setters for both
 * drawables and for the flag all end in showIcon, so they can be called in any order. Only a tap
 * notifies the OnLikeListener; setLiked called from code changes the icon without a callback.
 */
package com.galleza.views.like;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A toggle icon: a tap flips liked and unliked, shows the matching drawable and tells the listener.
 */
public class LikeButton extends FrameLayout {

    private final ImageView icon;
    private Drawable likeDrawable;
    private Drawable unlikeDrawable;
    private OnLikeListener listener;
    private boolean liked;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> {
            // The flag is flipped before the listener runs, so the callback chosen below matches
            // the new state.
            setLiked(!liked);
            if (listener == null) return;
            if (liked) listener.liked(this);
            else listener.unLiked(this);
        });
    }

    public void setIconSizePx(int size) {
        icon.setLayoutParams(new LayoutParams(size, size, Gravity.CENTER));
    }

    public void setLikeDrawable(Drawable drawable) {
        likeDrawable = drawable;
        showIcon();
    }

    public void setUnlikeDrawable(Drawable drawable) {
        unlikeDrawable = drawable;
        showIcon();
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        showIcon();
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }

    private void showIcon() {
        // If the drawable for the current state has not been set yet, the icon is left empty.
        icon.setImageDrawable(liked ? likeDrawable : unlikeDrawable);
    }
}
