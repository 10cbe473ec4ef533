/*
 * Receives the result of a tap on a LikeButton: one call per tap, with the button itself.
 */
package com.galleza.views.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
