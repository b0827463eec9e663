/*
 * Wraps an IAsyncTaskContent in an anonymous SafeAsyncTask whose hooks forward to it: call runs
 * doCall, and the result or exception goes to onSuccess or onFail, with doRelease in onFinally.
 */
package com.pelrorio.core.android.net.helper;

import com.pelrorio.core.android.async.SafeAsyncTask;
import com.pelrorio.core.async.IAsyncTask;
import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.net.helper.ILoaderHelper;

public class AndroidLoaderHelper<D> implements ILoaderHelper<D> {

    @Override
    public IAsyncTask<D> buildConnectionTask(final IAsyncTaskContent<D> content) {
        // A new task is built on each call, and it captures content, so each task drives only that
        // one content.
        return new SafeAsyncTask<D>() {
            @Override
            public D call() throws Exception {
                return content.doCall();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                content.onFail(e);
            }

            @Override
            protected void onSuccess(D t) throws Exception {
                content.onSuccess(t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                content.doRelease();
            }
        };
    }
}
