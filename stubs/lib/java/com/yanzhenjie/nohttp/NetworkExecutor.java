// Stand-in for NoHttp's NetworkExecutor (com.yanzhenjie.nohttp): opens the connection a request is sent on.
package com.yanzhenjie.nohttp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface NetworkExecutor {
    HttpURLConnection open(URL url) throws IOException;
}
