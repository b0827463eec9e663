/*
 * Contract for loaders that fetch a URL by GET, POST or a given method and report a D through
 * ICallback.
 */
package com.pelrorio.core.net;

import java.util.Map;

public interface ILoader<D> {

    void GET(String url, ICallback<D> callback);

    void POST(String url, Map<String, String> params, ICallback<D> callback);

    void request(String url, RequestMethod method, Map<String, String> params, ICallback<D> callback);

}
