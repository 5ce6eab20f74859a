/*
 * Stand-in for xUtils 2's HttpUtils (no registry serves xUtils): runs each request off the main
 * thread and calls back on the main thread with the body, or with the error of an I/O failure or
 * a non-2xx status. Characters a URL may not hold (spaces, Chinese text) are percent-encoded.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each send fetches on a shared thread pool and posts onSuccess with the UTF-8 body, or onFailure,
 * to the main looper; a non-2xx status keeps its code, an I/O error gets code 0.
 */
public class HttpUtils {
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The expiry is ignored, unlike xUtils, which sets how long GET responses stay cached; this
     * stub caches nothing.
     */
    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        return this;
    }

    public void send(final HttpRequest.HttpMethod method, final String url, final RequestCallBack<String> callBack) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = new String(fetch(method.name(), url), StandardCharsets.UTF_8);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(new ResponseInfo<String>(body));
                        }
                    });
                } catch (final HttpException e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    static byte[] fetch(String method, String url) throws HttpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(escape(url)).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                throw new HttpException(status, conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new HttpException(0, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static String escape(String url) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes("UTF-8")) {
            sb.append(b > ' ' && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0 ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }
}
