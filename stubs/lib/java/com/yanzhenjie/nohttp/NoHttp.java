// Stand-in for NoHttp (com.yanzhenjie.nohttp): synchronous requests and the download queue over HttpURLConnection.
// Works with the default config when initialize was never called.
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.cache.CacheEntity;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;

public class NoHttp {

    private static InitializationConfig sConfig;
    private static DownloadQueue sDownloadQueue;

    public static void initialize(InitializationConfig config) {
        sConfig = config;
    }

    /**
     * Without a prior initialize call, this stub builds a default config, where NoHttp itself
     * throws and asks for initialize to be called first.
     */
    static synchronized InitializationConfig getConfig() {
        if (sConfig == null) sConfig = InitializationConfig.newBuilder(null).build();
        return sConfig;
    }

    public static Request<String> createStringRequest(String url) {
        return new StringRequest(url, RequestMethod.GET);
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new StringRequest(url, method);
    }

    /**
     * Blocks until answered. Succeeds whenever an answer came back, whatever its status; on a transport
     * failure get() is null and getException() tells why, unless the cache mode finds a cached answer.
     */
    public static <T> Response<T> startRequestSync(Request<T> request) {
        InitializationConfig config = getConfig();
        boolean cached = request.getCacheMode() == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE && config.cacheStore != null;
        try {
            HttpURLConnection connection = request.connect();
            int code = connection.getResponseCode();
            Headers headers = Headers.from(connection, code);
            byte[] body = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (config.cookieStore != null) {
                new CookieManager(config.cookieStore, null).put(connection.getURL().toURI(), headers);
            }
            connection.disconnect();
            Logger.d(request.url() + " -> " + code);
            if (cached && code < 400) config.cacheStore.replace(request.getCacheKey(), new CacheEntity(headers, body));
            return new Response<>(headers, request.parseResponse(headers, body), null);
        } catch (Exception e) {
            Logger.d(request.url() + " failed: " + e);
            CacheEntity entity = cached ? config.cacheStore.get(request.getCacheKey()) : null;
            if (entity != null) {
                try {
                    return new Response<>(entity.headers, request.parseResponse(entity.headers, entity.data), null);
                } catch (Exception ignored) {
                }
            }
            return new Response<>(new Headers(), null, e);
        }
    }

    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String filename,
                                                        boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, filename, isRange, isDeleteOld);
    }

    public static synchronized DownloadQueue getDownloadQueueInstance() {
        if (sDownloadQueue == null) sDownloadQueue = new DownloadQueue();
        return sDownloadQueue;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
