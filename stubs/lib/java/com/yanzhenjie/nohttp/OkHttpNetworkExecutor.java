// Stand-in for NoHttp's OkHttpNetworkExecutor (com.yanzhenjie.nohttp): OkHttp's part is played by HttpURLConnection.
package com.yanzhenjie.nohttp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttpNetworkExecutor implements NetworkExecutor {
    @Override
    public HttpURLConnection open(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
