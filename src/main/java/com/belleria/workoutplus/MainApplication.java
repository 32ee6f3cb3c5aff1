/*
 * Sets up process-wide state before any activity runs: a static application context, today's day
 * in the shared cache, and NoHttp with 30-second connect and read timeouts, database-backed cache
 * and cookie stores, and an OkHttp network layer.
 */
package com.belleria.workoutplus;

import android.app.Application;
import android.content.Context;

import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Cache;
import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.yanzhenjie.nohttp.cache.DBCacheStore;
import com.yanzhenjie.nohttp.cookie.DBCookieStore;
import com.yanzhenjie.nohttp.tools.CacheStore;

import java.net.CookieStore;

public class MainApplication extends Application {

    /**
     * Set first in onCreate; MainActivity casts it to Application to start and stop
     * AppStateMonitor.
     */
    public static Context mContext;

    private CacheStore mCacheStore;
    private CookieStore mCookieStore;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        int today = Utils.getToDay();
        Cache.getCache().setCurrentDay(today);


        Logger.setDebug(false);
        Logger.setTag("NoHttpSample_");// 设置NoHttp打印Log的TAG。
        mCacheStore = new DBCacheStore(this).setEnable(true);
        mCookieStore = new DBCookieStore(this).setEnable(true);

        NoHttp.initialize(InitializationConfig.newBuilder(this)
                // 设置全局连接超时时间，单位毫秒。
                .connectionTimeout(30 * 1000)
                // 设置全局服务器响应超时时间，单位毫秒。
                .readTimeout(30 * 1000)
                // 设置缓存。
                .cacheStore(mCacheStore)
                // 设置Cookie。
                .cookieStore(mCookieStore)
                // 配置网络层。
                .networkExecutor(new OkHttpNetworkExecutor())
                .build());
    }

    /**
     * Empties both stores given to NoHttp; they exist only after onCreate has run.
     */
    public void cleanCookieAndCache(){
        mCacheStore.clear();
        mCookieStore.removeAll();
    }
}
