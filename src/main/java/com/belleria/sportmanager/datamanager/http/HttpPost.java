/*
 * Sends HTTPS POST requests one at a time on the AsyncTask thread pool. doPost starts a task when
 * none is running; otherwise it stores the request as the single pending one, so a newer call
 * replaces an older pending request. When a task finishes, onPostExecute reports to the listener
 * set through setRequestListener. It then starts the pending request, or clears the running task
 * so the next doPost starts immediately.
 */
package com.belleria.sportmanager.datamanager.http;

import android.os.AsyncTask;

import com.belleria.sportmanager.datamanager.MyLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpPost extends HttpBase {

    private HttpRequestListener m_HttpRequestListener = null;
    private PostAsyncTask m_PostAsyncTask = null;
    /**
     * Holds at most one queued request. If three calls arrive while a task runs, only the third is
     * sent next and the first two are dropped.
     */
    private  UploadData m_UploadDataLast = null;

    public synchronized void doPost(String url,String body){

        if(m_PostAsyncTask == null){
            m_PostAsyncTask = new PostAsyncTask(body);
            m_PostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }else{
            m_UploadDataLast = new UploadData(url, body);
        }
    }

    public void setRequestListener(HttpRequestListener httpRequestListener){
        m_HttpRequestListener  = httpRequestListener;
    }

    @Override
    protected void initConn(HttpURLConnection urlConnection) throws ProtocolException {
        super.initConn(urlConnection);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
    }

    private class UploadData {
        public String url;
        public String body;

        public UploadData(String url, String body) {
            this.url = url;
            this.body = body;
        }
    }

    private class PostAsyncTask extends AsyncTask<String,Integer,String> {

        private String m_URLStr = "";
        private String body = null;
        private  Map<String,String> params = null;

        private int m_HttpResponseCode = -1;
        public PostAsyncTask(String body) {
            this.body = body;
        }
        /**
         * When the task is built from a map, doInBackground sends getQuery(params) instead of a
         * body, because params is checked first.
         */
        public PostAsyncTask(Map<String,String> params) {
            this.params = params;
        }
        @Override
        protected String doInBackground(String... strings) {

            try {
                m_URLStr = strings[0];

                URL url = new URL(m_URLStr);

                MyLog.v("m_URLStr=" + m_URLStr + " ,uploadMyDataJSONStr=" + body);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                initConn(urlConnection);
                addHeader(urlConnection);
                // getOutputStream opens the connection, so the headers must already be applied by
                // this point.
                OutputStream out = urlConnection.getOutputStream();
                if(params != null){
                    out.write(getQuery(params).getBytes());
                }else{
                    if(body != null){
                        // getBytes without arguments encodes with the platform default charset.
                        out.write(body.getBytes());
                    }
                }

                out.flush();
                out.close();
                InputStream in = urlConnection.getInputStream();
                String response = getResponse(in);
                // For an error status, getInputStream throws, so the listener receives -1 and an
                // empty string.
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

            MyLog.v("uploadMyDataJSONStr result="+ responseStr);
            // The listener is called on the main thread, before any pending request is started.
            m_HttpRequestListener.result(null, m_URLStr, m_HttpResponseCode, responseStr);

            // Starting the pending request only here keeps posts sequential: each task begins
            // after the previous one has reported.
            if(m_UploadDataLast != null){
                m_PostAsyncTask = new PostAsyncTask(m_UploadDataLast.body);
                m_PostAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_UploadDataLast.url);
                m_UploadDataLast = null;
            }else {
                m_PostAsyncTask = null;
            }
        }

        private String getQuery(Map<String,String> params) throws UnsupportedEncodingException {
            if(params == null ){
                return "";
            }

            StringBuilder result = new StringBuilder();
            boolean first = true;

            // Pairs are joined as key=value with & between them and are not URL-encoded; a=1 and
            // b=2 give a=1&b=2, in the map's iteration order.
            for (String key : params.keySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(key);
                result.append("=");
                result.append(params.get(key));
            }

            return result.toString();
        }


    }


}
