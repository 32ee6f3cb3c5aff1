// Stand-in for NoHttp's DBCacheStore (com.yanzhenjie.nohttp.cache): keeps cached responses in memory instead of a database.
package com.yanzhenjie.nohttp.cache;

import android.content.Context;

import com.yanzhenjie.nohttp.tools.CacheStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBCacheStore implements CacheStore<CacheEntity> {

    private final Map<String, CacheEntity> mEntities = new ConcurrentHashMap<>();
    private boolean mEnable = true;

    /**
     * The context is ignored here, while the library's store uses it to open its database.
     */
    public DBCacheStore(Context context) {
    }

    public DBCacheStore setEnable(boolean enable) {
        mEnable = enable;
        return this;
    }

    @Override
    public CacheEntity get(String key) {
        return mEnable ? mEntities.get(key) : null;
    }

    @Override
    public CacheEntity replace(String key, CacheEntity entity) {
        if (mEnable) mEntities.put(key, entity);
        return entity;
    }

    @Override
    public boolean clear() {
        mEntities.clear();
        return true;
    }
}
