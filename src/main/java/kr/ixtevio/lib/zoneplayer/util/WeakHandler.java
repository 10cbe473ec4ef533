package kr.ixtevio.lib.zoneplayer.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly, so pending messages do not keep an activity or service
 * alive. Subclasses check getOwner() for null in handleMessage.
 */
public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<T>(owner);
    }

    /**
     * @return the owner, or null once it has been collected
     */
    public T getOwner() {
        return mOwner.get();
    }
}
