/*
 * Runs an IAsyncTaskContent on its own thread: doCall, then onSuccess with the result or onFail on
 * any exception, then doRelease.
 */
package com.pelrorio.core.async;

public class ThreadAsyncTask<D> extends Thread implements IAsyncTask<D> {

    protected IAsyncTaskContent<D> content;

    public ThreadAsyncTask(IAsyncTaskContent<D> content) {
        this.content = content;
    }

    @Override
    public void run() {
        try {
            D res = content.doCall();

            // onSuccess sits inside the try, so an exception it throws also reaches onFail.
            content.onSuccess(res);
        } catch (Exception e) {
            content.onFail(e);
        } finally {
            content.doRelease();
        }
    }

    @Override
    public void execute() {
        start();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        interrupt();
        // Always returns true, even if the thread has already finished.
        return true;
    }
}
