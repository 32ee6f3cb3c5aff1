/*
 * Shared plumbing for the HTTP request classes. It stores headers that are copied onto every
 * connection, applies cache and timeout settings, reads a response body as text and streams a
 * download into a file. Subclasses override initConn to set the method and the stream directions,
 * and they call addHeader(connection) before opening any stream.
 */
package com.belleria.sportmanager.datamanager.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;

public class HttpBase {

    /**
     * Values are in milliseconds: 15 seconds to connect and 10 seconds for each blocking read.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * Maps header name to value; a repeated key replaces the earlier value, and every entry is
     * applied to each later connection.
     */
    private HashMap<String,String> m_HashMapHeader = new HashMap<>();

    /**
     *
     * @param authorization to set accessToken into header
     */
    public void setAuthorization(String authorization){
        // Stored under the access-token header name, replacing any earlier token.
        m_HashMapHeader.put("access-token", authorization);
    }

    public void addHeader(String key,String valule){
        m_HashMapHeader.put(key, valule);
    }


    protected void initConn(HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(READ_TIMEOUT);
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
    }

    protected void addHeader(HttpURLConnection urlConnection){

        for(String key: m_HashMapHeader.keySet()){
            // Request properties must be set before the connection opens, so this runs before
            // getInputStream or getOutputStream.
            urlConnection.setRequestProperty(key, m_HashMapHeader.get(key));
        }

    }

    protected String getResponse(InputStream stream){
        BufferedReader reader = null;
        ByteArrayOutputStream result = null;
        StringBuilder builder = null;

        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            result = new ByteArrayOutputStream();
            builder = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so a multi-line body comes back joined with no
            // newlines between the lines.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                result.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If an IOException happens partway through the read, the lines read before it are still
        // returned.
        return builder == null? "" : builder.toString();
    }

    protected String writeFile(long totalLength, final InputStream in, String targetRelativePath, HttpDownloadListener httpDownloadListener){
        File targetFileName = null;
        FileOutputStream out = null;
        try{

            // The download is written to a .temp sibling and renamed only after the input ends, so
            // the final path is filled only by a completed copy.
            targetFileName = new File(targetRelativePath+".temp");
            if(!targetFileName.getParentFile().exists()){
                targetFileName.getParentFile().mkdirs();
            }

            out = new FileOutputStream(targetFileName);
            byte[] buf = new byte[8 * 1024];
            int len;
            while ((len = in.read(buf)) > -1) {
                out.write(buf, 0, len);
                // Progress is the bytes written so far divided by totalLength, floored to a
                // percent; for example, 409600 of 819200 bytes gives 50. It is reported after
                // every 8 KB chunk, so the listener may see the same value several times.
                int progress = (int) Math.floor(((float)targetFileName.length() / (float)totalLength) * 100f);
                Log.v("Chk", "progress = "+progress);
                if(httpDownloadListener != null){
                    httpDownloadListener.progress(progress);
                }
            }

            out.flush();
            out.close(); //close file output stream
            in.close();  //close inputStream
            File targetFile = new File(targetRelativePath);
            targetFileName.renameTo(targetFile);
            // Returns the absolute final path. A null return signals an IOException, in which case
            // both streams are closed and the temp file is deleted.
            return targetFile.getAbsolutePath();
        }catch(IOException e){
            e.printStackTrace();
            closeQuietly(out);
            closeQuietly(in);
            if(targetFileName != null){
                targetFileName.delete();
            }
            return null;
        }
    }

    /**
     * Ignores null and prints any IOException instead of throwing it, so cleanup inside a catch
     * block cannot raise a new exception.
     */
    private static void closeQuietly(Closeable c){
        if(c == null){
            return;
        }
        try{
            c.close();
        }catch(IOException e){
            e.printStackTrace();
        }
    }



}
