/*
 * Downloads a list of URLs one after another on a background thread and stores them through
 * FileCache, while update, polled by the caller, reports progress. The thread only increments
 * completed, which is volatile so that the polling thread sees it. update compares completed with
 * lastReported and puts the fraction done under "process" in the shared result. Once every URL has
 * been counted, update resets the task, which marks it finished.
 */
package com.network;

import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.a.storage.FileCache;

import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PreloadTask extends CallbackTask {

    private String[] urls;
    private volatile int completed;
    private int lastReported;
    private boolean cacheFlag;
    private int cacheMode;

    public PreloadTask(String[] urls, JsonListener listener, boolean cacheFlag, int cacheMode) {
        this.listener = listener;
        this.urls = urls;
        completed = 0;
        lastReported = 0;
        this.cacheFlag = cacheFlag;
        this.cacheMode = cacheMode;
    }

    private void fetchAndCache(String url) {
        InputStream is = null;
        if (url == null || url.length() <= 0) return;
        // cacheMode 0 and 1 skip URLs that FileCache already has cached; mode 2 skips those whose
        // file is available. Skipped, empty and failed URLs still count toward completed.
        if (cacheMode < 2 && FileCache.getInstance().isCached(url)) return;
        if (cacheMode == 2 && FileCache.getInstance().isFileAvailable(url)) return;
        try {
            Request request = HttpClient.getInstance().newRequest(url, null).build();
            Response response = HttpClient.getInstance().getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                is = response.body().byteStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int readLen = 0;
                byte[] temp = Engine.allocateBytes(1024);
                while ((readLen = is.read(temp)) != -1) {
                    out.write(temp, 0, readLen);
                }
                is.close();
                byte[] bytes = out.toByteArray();
                // Mode 0 passes true as the last saveFile argument and mode 1 passes false; any
                // other mode downloads but stores nothing.
                switch (cacheMode) {
                    case 0:
                    case 1:
                        FileCache.getInstance().saveFile(url, bytes, cacheFlag, cacheMode == 0);
                        break;
                    case 2:
                        String localPath = FileCache.getInstance().getLocalPath(url);
                        // Mode 2 writes to the local path prefixed with Engine.cacheDir.
                        FileCache.getInstance().saveBytes(Engine.cacheDir + localPath, bytes, false, cacheFlag);
                        break;
                }
            }
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void reset() {
        super.reset();
        urls = null;
    }

    public void start() {
        if (started)
            return;
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = urls.length;
                for (int i = 0; i < size; i++) {
                    String url = urls[i];
                    fetchAndCache(url);
                    // Only this thread writes completed, so the increment cannot lose counts.
                    completed++;
                }
            }
        }).start();
    }

    public void update() {
        if (listener != null) {
            if (completed != lastReported) {
                try {
                    // For example, 3 of 4 URLs done gives 0.75. The same result object is sent
                    // each time with this value replaced.
                    result.put("process", 1.0f * completed / urls.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lastReported = completed;
                listener.onJsonReady(result);
            }
        }
        // Without a listener nothing is reported, but the count must still reach the end so the
        // task finishes and the queue behind it moves on.
        if (listener == null) lastReported = completed;
        // Unlike the base update, progress is sent on every change, and finished turns true only
        // here.
        if (lastReported >= urls.length) {
            reset();
        }
    }
}
