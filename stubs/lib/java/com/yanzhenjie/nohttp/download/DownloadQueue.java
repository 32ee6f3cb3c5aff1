// Stand-in for NoHttp's DownloadQueue (com.yanzhenjie.nohttp.download): downloads on three worker threads, with the
// listener called on the main thread. An existing file is kept (and reported finished) unless isDeleteOld; with
// isRange a partial ".nohttp" file is resumed through a Range header.
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This stub never calls the listener's onCancel, while the library's queue does when a queued
 * download is cancelled.
 */
public class DownloadQueue {

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(what, request, listener);
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadError(what, e);
                        }
                    });
                }
            }
        });
    }

    private void download(final int what, DownloadRequest request, final DownloadListener listener) throws IOException {
        final File target = new File(request.folder, request.fileName);
        if (target.exists() && !request.isDeleteOld) {
            finish(what, target, listener);
            return;
        }
        target.delete();
        target.getParentFile().mkdirs();
        File temp = new File(target.getPath() + ".nohttp");
        if (!request.isRange) temp.delete();
        long range = temp.length();
        if (range > 0) request.addHeader("Range", "bytes=" + range + "-");
        HttpURLConnection connection = request.connect();
        int code = connection.getResponseCode();
        if (code >= 400) throw new IOException("Download failed, ResponseCode: " + code);
        final Headers headers = Headers.from(connection, code);
        final boolean resume = code == 206;
        final long rangeSize = resume ? range : 0;
        long length = connection.getContentLengthLong();
        final long allCount = length < 0 ? 0 : length + rangeSize;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(what, resume, rangeSize, headers, allCount);
            }
        });
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(temp, resume);
        long start = System.currentTimeMillis(), count = rangeSize;
        int lastProgress = -1;
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            count += n;
            final int progress = allCount > 0 ? (int) (count * 100 / allCount) : 0;
            if (progress != lastProgress) {
                lastProgress = progress;
                final long fileCount = count;
                final long speed = (count - rangeSize) * 1000 / Math.max(1, System.currentTimeMillis() - start);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(what, progress, fileCount, speed);
                    }
                });
            }
        }
        out.close();
        in.close();
        connection.disconnect();
        if (!temp.renameTo(target)) throw new IOException("Cannot move " + temp + " to " + target);
        finish(what, target, listener);
    }

    private void finish(final int what, final File file, final DownloadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(what, file.getAbsolutePath());
            }
        });
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
