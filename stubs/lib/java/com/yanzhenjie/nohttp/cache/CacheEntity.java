// Stand-in for NoHttp's CacheEntity (com.yanzhenjie.nohttp.cache): one cached response.
package com.yanzhenjie.nohttp.cache;

import com.yanzhenjie.nohttp.Headers;

public class CacheEntity {
    public final Headers headers;
    public final byte[] data;

    public CacheEntity(Headers headers, byte[] data) {
        this.headers = headers;
        this.data = data;
    }
}
