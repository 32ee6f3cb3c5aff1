// Stand-in for NoHttp's BasicRequest (com.yanzhenjie.nohttp): URL, method, headers, cookies and parameters of
// one request, and sending them over HttpURLConnection. String and number parameters go form-urlencoded
// (in the query for GET); any File parameter makes the body multipart/form-data.
package com.yanzhenjie.nohttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BasicRequest {

    private final String mUrl;
    private final RequestMethod mMethod;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private final List<HttpCookie> mCookies = new ArrayList<>();
    private final List<Object[]> mParams = new ArrayList<>();
    private Priority mPriority = Priority.DEFAULT;

    protected BasicRequest(String url, RequestMethod method) {
        mUrl = url;
        mMethod = method;
    }

    public String url() {
        return mUrl;
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    /** Sent in the Cookie header as name=value. */
    public void addHeader(HttpCookie cookie) {
        mCookies.add(cookie);
    }

    public void add(String key, String value) {
        mParams.add(new Object[]{key, value});
    }

    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, long value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, float value) {
        add(key, String.valueOf(value));
    }

    /** A null file is left out. */
    public void add(String key, File file) {
        if (file != null) mParams.add(new Object[]{key, file});
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    /** Opens the connection and sends headers and body; the caller reads the answer. */
    public HttpURLConnection connect() throws IOException {
        boolean multipart = false;
        for (Object[] param : mParams) multipart |= param[1] instanceof File;
        String form = multipart ? "" : formBody();
        String url = mUrl;
        if (mMethod == RequestMethod.GET && !form.isEmpty()) url += (url.contains("?") ? "&" : "?") + form;
        InitializationConfig config = NoHttp.getConfig();
        HttpURLConnection connection = config.networkExecutor.open(new URL(url));
        connection.setConnectTimeout(config.connectTimeout);
        connection.setReadTimeout(config.readTimeout);
        connection.setRequestMethod(mMethod.name());
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        StringBuilder cookie = new StringBuilder();
        for (HttpCookie c : mCookies) cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
        if (config.cookieStore != null) {
            try {
                Map<String, List<String>> stored = new CookieManager(config.cookieStore, null)
                        .get(connection.getURL().toURI(), Collections.<String, List<String>>emptyMap());
                for (List<String> values : stored.values()) {
                    for (String value : values) cookie.append(cookie.length() == 0 ? "" : "; ").append(value);
                }
            } catch (Exception e) {
                Logger.d("cookie store: " + e);
            }
        }
        if (cookie.length() > 0) connection.setRequestProperty("Cookie", cookie.toString());
        Logger.d(mMethod + " " + url + " (" + mPriority + ")");
        if (mMethod == RequestMethod.POST) {
            connection.setDoOutput(true);
            if (multipart) {
                writeMultipart(connection);
            } else {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
        }
        return connection;
    }

    private String formBody() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Object[] param : mParams) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode((String) param[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(param[1] == null ? "" : (String) param[1], "UTF-8"));
        }
        return body.toString();
    }

    private void writeMultipart(HttpURLConnection connection) throws IOException {
        String boundary = "NoHttpBoundary" + System.nanoTime();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        for (Object[] param : mParams) {
            StringBuilder head = new StringBuilder("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(param[0]).append('"');
            if (param[1] instanceof File) {
                File file = (File) param[1];
                String type = URLConnection.guessContentTypeFromName(file.getName());
                head.append("; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ")
                        .append(type == null ? "application/octet-stream" : type);
            }
            out.write(head.append("\r\n\r\n").toString().getBytes("UTF-8"));
            if (param[1] instanceof File) {
                InputStream in = new FileInputStream((File) param[1]);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                in.close();
            } else if (param[1] != null) {
                out.write(((String) param[1]).getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }
}
