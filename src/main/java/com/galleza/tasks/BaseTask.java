package com.galleza.tasks;

import com.galleza.App;

/**
 * call() runs on the runner's executor; progress and result are delivered on its handler.
 */
public abstract class BaseTask<T> implements TaskCallable<T> {

    public static final int SUCCESS = 1;
    public static final int ERROR = 0;
    /**
     * Shared progress array: index 0 is the current value and index 1 the maximum. All start at
     * ERROR (0).
     */
    protected final Integer[] progress = {ERROR, ERROR, ERROR};
    protected volatile boolean running;
    protected String exceptionMessage = "";
    private final TaskRunner taskRunner;
    /**
     * volatile so a cancel from the main thread is seen by the worker loop.
     */
    private volatile boolean cancelled;

    public BaseTask() {
        taskRunner = App.taskRunner();
    }

    public BaseTask(TaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    protected final String getExceptionMessage() {
        return exceptionMessage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void abort() {
        // Only sets a flag; a running call() stops only where it polls isCancelled().
        cancelled = true;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public T call() throws Exception {
        // just for empty implementation...
        // this method will be called in the background task using the provided task runner Executor
        return null;
    }

    protected void publishProgress(final Integer[] progress) {
        // The same array is passed every time, so the handler reads the values current when it
        // runs, not when posted.
        taskRunner.executeMain(this, () -> notifyProgress(progress));
    }

    @Override
    public void notifyProgress(Integer[] progress) {
        // just for empty implementation...
        // this method will be called on the provided task runner Handler (main thread)
    }

    public void execute() {
        // Without a runner the task is never started.
        if (taskRunner == null) {
            return;
        }
        taskRunner.executeAsync(this);
    }

    @Override
    public void onPreCall() {
        running = true;
    }

    @Override
    public void onPostCall(T data) {
        running = false;
    }

    @Override
    public void onCancelled() {
        running = false;
    }

    /**
     * Marks the provided task as cancelled.
     *
     * @return {@code true} if a task was provided,
     * {@code false} otherwise
     */
    public static boolean safeCancel(BaseTask baseTask) {
        if (baseTask != null) {
            baseTask.abort();
            return true;
        }
        return false;
    }
}
