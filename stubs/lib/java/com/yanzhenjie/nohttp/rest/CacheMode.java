// Stand-in for NoHttp's CacheMode (com.yanzhenjie.nohttp.rest): the two modes the app sets.
package com.yanzhenjie.nohttp.rest;

public enum CacheMode {
    /** Network only; nothing is cached. */
    NONE_CACHE_REQUEST_NETWORK,
    /** Network; a good answer is cached, and the cached one is returned when the network fails. */
    REQUEST_NETWORK_FAILED_READ_CACHE
}
