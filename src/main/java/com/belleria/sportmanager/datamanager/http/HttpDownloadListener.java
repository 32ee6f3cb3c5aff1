/*
 * Download callbacks: progress receives the percentage that writeFile computes after each chunk.
 */
package com.belleria.sportmanager.datamanager.http;

public interface HttpDownloadListener {
    void result(Object tag, String url);
    void progress(int progress);
}
