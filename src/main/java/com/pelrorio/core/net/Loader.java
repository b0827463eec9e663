/*
 * Sends one HTTP request at a time per instance through OkHttp, follows redirects itself, and
 * leaves turning a successful response into a D to the subclass's onResponse. request, GET and
 * POST store url, method, headers, the callback, and for POST the form or JSON body in fields.
 * runRequest then reads those fields, and re-reads them for each redirect. The outcome ends in
 * doSuccess or doFail, which clear the per-request fields before calling the caller's callback.
 * Failures thrown before the call is queued reach the callback on the calling thread; later ones
 * reach it on OkHttp's callback thread.
 */
package com.pelrorio.core.net;

import android.os.Build;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class Loader<D> implements ILoader<D> {

    /**
     * Content type for POST bodies built from a JSONObject.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so setUserAgent changes the header for later requests of every loader.
     */
    private static String userAgent = "Android " + Build.VERSION.RELEASE;

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String userAgentNew) {
        userAgent = userAgentNew;
    }

    /**
     * Kept in fields because runRequest is re-entered for each redirect and needs the method,
     * headers and body again.
     */
    protected String url;
    protected RequestMethod method;
    protected Map<String, String> headers;
    protected Map<String, String> form;
    protected JSONObject body;
    protected ICallback<D> callback;

    /**
     * checkIsBusy refuses a request while this is true; doRelease sets it back to false.
     */
    protected boolean busy = false;
    /**
     * Passed to connectTimeout in milliseconds, so 10000 means 10 s.
     */
    protected int timeout = 10000;
    /**
     * Redirect locations already followed for the current request; created on the first redirect,
     * cleared by doRelease.
     */
    protected Set<String> redirectSet;
    protected boolean isWaiting;

    /**
     * The headers argument becomes request headers. Any exception thrown before the call is queued
     * goes to doFail. Such exceptions include a busy loader, an unsupported method, or a URL that
     * Request.Builder rejects.
     */
    public void request(String url, RequestMethod method, Map<String, String> headers, ICallback<D> callback) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.callback = callback;

        try {
            runRequest(url);
        } catch (Exception e) {
            doFail(e);
        }
    }

    /**
     * With no callback, the outcome only releases the stored state.
     */
    public void GET(String url) {
        request(url, RequestMethod.GET, null, null);
    }

    public void GET(String url, ICallback<D> callback) {
        request(url, RequestMethod.GET, null, callback);
    }

    public void GET(String url, Map<String, String> headers, ICallback<D> callback) {
        request(url, RequestMethod.GET, headers, callback);
    }

    public void POST(String url, Map<String, String> params, ICallback<D> callback) {
        // form and body persist until the request ends; doRelease clears both, so a later form
        // POST from the same instance sends its own fields.
        this.form = params;
        request(url, RequestMethod.POST, null, callback);
    }

    /**
     * A set body wins over a set form in buildBody.
     */
    public void POST(String url, JSONObject body, ICallback<D> callback) {
        this.body = body;
        request(url, RequestMethod.POST, null, callback);
    }

    protected void checkIsBusy() throws ConnectException {
        if (busy) {
            throw new ConnectException("Connection is busy for " + url);
        }
    }

    /**
     * With body set, the result is JSON. Otherwise form holds the fields, so form {a=1} gives
     * "a=1" as form-encoded. With neither, the result is an empty form body.
     */
    protected RequestBody buildBody() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> param : form.entrySet()) {
                formBuilder.add(param.getKey(), param.getValue());
            }
            formBuilder.build();
        }

        if (body != null) {
            return RequestBody.create(body.toString(), JSON);
        }

        return formBuilder.build();
    }

    /**
     * Used for the first URL and for each redirect Location, while this.url keeps the first URL,
     * so error messages name it.
     */
    protected void runRequest(String url) throws IOException {
        checkIsBusy();

        Request.Builder requestBuilder = new Request.Builder().url(url).header("User-Agent", userAgent);
        Request request;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces, so a User-Agent entry in headers overrides the static user
                // agent.
                requestBuilder = requestBuilder.header(header.getKey(), header.getValue());
            }
        }
        switch (method) {
            case GET:
                request = requestBuilder.get().build();
                break;
            case POST:
                RequestBody body = buildBody();
                request = requestBuilder.post(body).build();
                break;
            default:
                throw new ConnectException("Unsupported request method: " + method + " for " + this.url);
        }

        // A new client per request; only the connect timeout is set, the other timeouts keep
        // OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();

        isWaiting = true;
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                doFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Exceptions from the subclass's onResponse also end in doFail.
                try {
                    processResponse(response);
                } catch (Exception e) {
                    doFail(e);
                }
            }
        });
    }

    /**
     * A redirect re-runs the request at its Location, a non-2xx status fails, and anything else
     * goes to onResponse.
     */
    private void processResponse(Response response) throws Exception {
        if (response.isRedirect()) {
            // Only the headers are read from a redirect or an error, so the response is closed.
            response.close();
            String location = response.header("Location");
            if (location == null) {
                throw new ConnectException("Incorrect Redirect for " + url);
            }
            if (redirectSet == null) {
                redirectSet = new HashSet<>();
            }
            // A loop is caught when a Location repeats. A→B→A→B adds B, then A, and fails on the
            // second B.
            if (redirectSet.contains(location)) {
                throw new ConnectException("Cyclic Redirect for " + url);
            }
            redirectSet.add(location);
            runRequest(location);
        } else if (!response.isSuccessful()) {
            response.close();
            throw new ConnectException("HTTP status code " + response.code() + " for " + url);
        } else {
            onResponse(response, new ICallback<D>() {
                @Override
                public void onSuccess(D data) {
                    doSuccess(data);
                }

                @Override
                public void onFail(Throwable e) {
                    doFail(e);
                }
            });
        }
    }

    /**
     * The subclass must call onSuccess or onFail on the given callback; those route to doSuccess
     * or doFail, and without either the caller hears nothing.
     */
    abstract protected void onResponse(Response response, ICallback<D> callback) throws Exception;

    /**
     * url, method, headers and callback are left as they are; the next request overwrites them.
     */
    public void doRelease() {
        form = null;
        body = null;
        redirectSet = null;
        busy = false;
    }

    public void doSuccess(D data) {
        // Released before the callback, so a request started from inside the callback does not
        // inherit the old form, body or redirect set.
        doRelease();
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    public void doFail(Throwable throwable) {
        doRelease();
        if (callback != null) {
            callback.onFail(throwable);
        }
    }

}
