/*
 * Receives a load's result, as data on success or a throwable on failure.
 */
package com.pelrorio.core.net;

public interface ICallback<D> {
    void onSuccess(D data);

    void onFail(Throwable throwable);
}
