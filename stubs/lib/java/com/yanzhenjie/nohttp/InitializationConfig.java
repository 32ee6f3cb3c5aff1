// Stand-in for NoHttp's InitializationConfig (com.yanzhenjie.nohttp): timeouts, stores and network layer.
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.cache.CacheEntity;
import com.yanzhenjie.nohttp.tools.CacheStore;

import java.net.CookieStore;

public final class InitializationConfig {

    final int connectTimeout;
    final int readTimeout;
    final CacheStore<CacheEntity> cacheStore;
    final CookieStore cookieStore;
    final NetworkExecutor networkExecutor;

    private InitializationConfig(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        cacheStore = builder.cacheStore;
        cookieStore = builder.cookieStore;
        networkExecutor = builder.networkExecutor == null ? new OkHttpNetworkExecutor() : builder.networkExecutor;
    }

    /**
     * The context argument is ignored in this stub; NoHttp's builder keeps it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private int connectTimeout = 10 * 1000;
        private int readTimeout = 10 * 1000;
        private CacheStore<CacheEntity> cacheStore;
        private CookieStore cookieStore;
        private NetworkExecutor networkExecutor;

        public Builder connectionTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Builder readTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        public Builder cacheStore(CacheStore<CacheEntity> store) {
            cacheStore = store;
            return this;
        }

        public Builder cookieStore(CookieStore store) {
            cookieStore = store;
            return this;
        }

        public Builder networkExecutor(NetworkExecutor executor) {
            networkExecutor = executor;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}
