/*
 * Callback that receives a request's tag, URL, status code (-1 when none was read) and body text.
 */
package com.belleria.sportmanager.datamanager.http;

public interface HttpRequestListener {
    public void result(Object tag, String url, int responseCode, String response);
}
