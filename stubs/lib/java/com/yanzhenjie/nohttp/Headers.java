// Stand-in for NoHttp's Headers (com.yanzhenjie.nohttp): response headers by case-insensitive name, with the
// status code kept under the pseudo-header "ResponseCode" as upstream does.
package com.yanzhenjie.nohttp;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Headers extends TreeMap<String, List<String>> {

    public static final String HEAD_KEY_RESPONSE_CODE = "ResponseCode";

    public Headers() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /** The headers of an answered connection, plus its status under "ResponseCode". */
    public static Headers from(HttpURLConnection connection, int responseCode) {
        Headers headers = new Headers();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) headers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        List<String> code = new ArrayList<>();
        code.add(String.valueOf(responseCode));
        headers.put(HEAD_KEY_RESPONSE_CODE, code);
        return headers;
    }

    public String getValue(String key) {
        List<String> values = get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** 0 when no answer was read. */
    public int getResponseCode() {
        String code = getValue(HEAD_KEY_RESPONSE_CODE);
        return code == null ? 0 : Integer.parseInt(code);
    }
}
