// Stand-in for NoHttp's CacheStore (com.yanzhenjie.nohttp.tools): where responses are kept for the cache modes.
package com.yanzhenjie.nohttp.tools;

public interface CacheStore<T> {
    T get(String key);

    T replace(String key, T entity);

    boolean clear();
}
