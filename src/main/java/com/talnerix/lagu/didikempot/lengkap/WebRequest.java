package com.talnerix.lagu.didikempot.lengkap;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request that starts as soon as it is made. It runs on a thread of its own, follows
 * redirects, and answers the listener on the main thread: onResult for a 2xx response with an
 * audio content type; onStatus(body, status) for any other status; onStatus(body, -3) for a 2xx
 * response of another content type; onStatus(message, -1) when the request fails.
 */
public class WebRequest implements Runnable {
    private final String url;
    private final ResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface ResultListener {
        void onResult(RequestResult result);

        void onStatus(String body, int status);
    }

    public WebRequest(final String url, final ResultListener listener) {
        this.url = url;
        this.listener = listener;
        new Thread(this).start();
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (status / 100 == 2 && contentType != null && contentType.startsWith("audio/")) {
                // getURL() gives the URL the redirects led to once the response has been read.
                final RequestResult result = new RequestResult(connection.getURL().toString(), status, contentType);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result);
                    }
                });
            } else {
                String body = readBody(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                postStatus(body, status / 100 == 2 ? -3 : status);
            }
        } catch (IOException e) {
            postStatus(e.getMessage(), -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postStatus(final String body, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStatus(body, status);
            }
        });
    }

    private static String readBody(final InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
