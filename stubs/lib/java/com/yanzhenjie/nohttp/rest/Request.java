// Stand-in for NoHttp's Request (com.yanzhenjie.nohttp.rest): a request whose answer is parsed into T.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.RequestMethod;

public abstract class Request<T> extends BasicRequest {

    private CacheMode mCacheMode;
    private String mCacheKey;

    public Request(String url, RequestMethod method) {
        super(url, method);
    }

    public void setCacheMode(CacheMode cacheMode) {
        mCacheMode = cacheMode;
    }

    public CacheMode getCacheMode() {
        return mCacheMode;
    }

    public void setCacheKey(String key) {
        mCacheKey = key;
    }

    /** The URL unless a key was set. */
    public String getCacheKey() {
        return mCacheKey == null ? url() : mCacheKey;
    }

    public abstract T parseResponse(Headers responseHeaders, byte[] responseBody) throws Exception;
}
