/*
 * Runs work off the main thread. execute() calls onPreExecute synchronously on the caller's
 * thread, then starts a new thread for doInBackground, whose result is posted to the main looper
 * for onPostExecute. Every call to execute starts its own thread.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground() on its own thread, between onPreExecute() on the caller's thread and
 * onPostExecute() on the main thread. onCancelled() is the hook for a cancelled task.
 */
public abstract class BackgroundTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * Volatile because execute's thread writes RUNNING and the main thread writes FINISHED, while
     * other threads may read it.
     */
    public volatile Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute(Void... params) {
        status = Status.RUNNING;
        onPreExecute();
        // Bound to the main looper, so onPostExecute runs on the main thread even when execute was
        // called from another thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Object result = doInBackground();
                mainThread.post(new Runnable() {
                    public void run() {
                        // Becomes FINISHED on the main thread just before onPostExecute, so that
                        // code already sees the task as done.
                        status = Status.FINISHED;
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }
}
