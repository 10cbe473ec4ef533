/*
 * A Callable plus the lifecycle hooks TaskRunner calls around it: before submission, for progress,
 * and when the result or cancellation is delivered.
 */
package com.galleza.tasks;

import java.util.concurrent.Callable;

public interface TaskCallable<K> extends Callable<K> {

    boolean isCancelled();

    void onPreCall();

    void onPostCall(K data);

    void onCancelled();

    void execute();

    void notifyProgress(Integer[] progress);
}
