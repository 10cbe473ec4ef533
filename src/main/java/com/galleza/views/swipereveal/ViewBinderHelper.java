package com.galleza.views.swipereveal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each row's open or closed state by item id, so a recycled SwipeRevealLayout shows the
 * state of the item bound to it.
 */
public class ViewBinderHelper {

    private final Map<String, Integer> states = new HashMap<>();
    private final Set<String> lockedIds = new HashSet<>();

    public void bind(SwipeRevealLayout layout, String id) {
        layout.binderListener = null;
        final Integer state = states.get(id);
        if (state != null && state == SwipeRevealLayout.STATE_OPEN) layout.open(false);
        else layout.close(false);
        layout.setLockDrag(lockedIds.contains(id));
        layout.binderListener = newState -> states.put(id, newState);
    }

    public void lockSwipe(String... ids) {
        for (String id : ids) lockedIds.add(id);
    }
}
