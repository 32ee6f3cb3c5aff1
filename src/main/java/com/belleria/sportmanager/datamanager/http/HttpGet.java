/*
 * Runs HTTPS GET requests on the AsyncTask thread pool and tracks which URLs are in flight. doGet
 * records the URL and starts a task. The task opens the connection with the shared timeout and
 * header setup. onPostExecute passes the tag, URL, response code and body to the listener, then
 * removes the URL from the in-flight set.
 */
package com.belleria.sportmanager.datamanager.http;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpGet extends HttpBase{

    /**
     * Holds the URLs that have a request in flight. Because it is a set, two concurrent requests
     * for the same URL share one entry, and the first to finish removes it.
     */
    private Set<String> m_RequestSet = new HashSet<>();

    public boolean isRequesting(String url){

        return m_RequestSet.contains(url);
    }

    public void doGet(Object tag, String url, HttpRequestListener httpRequestListener){

        m_RequestSet.add(url);
        new GetAsyncTask(tag, httpRequestListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    @Override
    protected void initConn(HttpURLConnection urlConnection) throws ProtocolException {
        super.initConn(urlConnection);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(false);
        urlConnection.setRequestMethod("GET");
    }

    private class GetAsyncTask extends AsyncTask<String,Integer,String> {

        private String m_URLStr = "";
        private int m_HttpResponseCode = -1;
        private  HttpRequestListener httpRequestListener = null;

        private Object tag;


        public GetAsyncTask(Object tag,HttpRequestListener httpRequestListener) {
            this.tag = tag;
            this.httpRequestListener = httpRequestListener;
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                m_URLStr = strings[0];

                URL url = new URL(m_URLStr);
                // The cast needs an https URL. A plain http URL throws ClassCastException, which
                // is caught below, so the listener gets code -1 and an empty body.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                initConn(urlConnection);
                addHeader(urlConnection);
                InputStream in = urlConnection.getInputStream();
                String response = getResponse(in);
                // The code is read after the body. For an error status, getInputStream throws,
                // this line is skipped, and the listener receives -1.
                m_HttpResponseCode = urlConnection.getResponseCode();
                return response;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String responseStr) {
            super.onPostExecute(responseStr);
            // onPostExecute runs on the main thread, so the listener call and the set removal
            // happen there.
            httpRequestListener.result(tag, m_URLStr, m_HttpResponseCode, responseStr);
            m_RequestSet.remove(m_URLStr);
        }
    }


}
