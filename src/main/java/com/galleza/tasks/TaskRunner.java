/*
 * Runs TaskCallable work on a background thread pool and delivers progress and results on the
 * Android main thread. executeAsync calls onPreCall on the caller's thread and then submits a
 * RunnableTask. That task runs call() on a worker thread and posts a RunnableTaskForHandler to the
 * main-thread Handler. On the main thread it calls onCancelled or onPostCall, depending on the
 * cancel flag at delivery time. executeMain uses the task itself as the Handler token, so a newer
 * progress update replaces any update still pending.
 */
package com.galleza.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * TaskRunner class that provides interface for executing the asynchronous
 * {@link java.util.concurrent.Callable} and show the result in the UI
 */
public class TaskRunner {

    private final Handler handler;
    private final Executor executor;

    public TaskRunner() {
        this.handler = new Handler(Looper.getMainLooper());
        // A SynchronousQueue holds nothing, so each submission goes to an idle thread or starts a
        // new one, with no upper bound; threads beyond the single core thread end after 60 idle
        // seconds.
        this.executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    /**
     * Execute an asynchronous task
     *
     * @param task  reference to the TaskCallable instance that will be executed
     */
    public void executeAsync(TaskCallable task) {
        try {
            // Runs on the calling thread before submission, so the task counts as running even
            // while it waits for a worker.
            task.onPreCall();
            final RunnableTask runnableTask = new RunnableTask(handler, task);
            executor.execute(runnableTask);
        } catch (Exception e) {
            // A failed submission is only logged; onPreCall has already run and no completion
            // callback will follow.
            Timber.e(e);
        }
    }

    public void executeMain(TaskCallable taskCallable, Runnable runnable) {
        // Drops any not-yet-run runnable posted with this task as token, so a burst of updates
        // results in only the latest being delivered.
        handler.removeCallbacksAndMessages(taskCallable); // invalidate previous ones if there are
        handler.postAtTime(runnable, taskCallable, SystemClock.uptimeMillis()); // execute the last progress result
    }

    public static class RunnableTask<K> implements Runnable {
        final private Handler handler;
        final private TaskCallable<K> task;

        public RunnableTask(Handler handler, TaskCallable<K> task) {
            this.handler = handler;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                // Runs on the worker thread; if it throws, the exception is only logged and
                // neither onPostCall nor onCancelled is called.
                K data = task.call();
                final RunnableTaskForHandler<K> runnableTaskForHandler = new RunnableTaskForHandler<>(task, data);
                //update ui handler!!!
                handler.post(runnableTaskForHandler);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    public static class RunnableTaskForHandler<K> implements Runnable {
        private final TaskCallable<K> task;
        private final K data;

        public RunnableTaskForHandler(TaskCallable<K> task, K data) {
            this.task = task;
            this.data = data;
        }

        @Override
        public void run() {
            // Cancellation is checked on the main thread at delivery time, so an abort() after
            // call() finished still routes to onCancelled and the data is dropped.
            if (task.isCancelled()) {
                task.onCancelled();
            } else {
                task.onPostCall(data);
            }
        }
    }
}
