// Stand-in for NoHttp's Response (com.yanzhenjie.nohttp.rest): one answer, or the exception that kept it from coming.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.Headers;

public class Response<T> {

    private final Headers mHeaders;
    private final T mResult;
    private final Exception mException;

    public Response(Headers headers, T result, Exception exception) {
        mHeaders = headers;
        mResult = result;
        mException = exception;
    }

    public T get() {
        return mResult;
    }

    /** True when an answer came back, 4xx and 5xx included. */
    public boolean isSucceed() {
        return mException == null;
    }

    public int responseCode() {
        return mHeaders.getResponseCode();
    }

    public Headers getHeaders() {
        return mHeaders;
    }

    public Exception getException() {
        return mException;
    }
}
