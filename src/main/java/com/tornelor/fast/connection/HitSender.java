package com.tornelor.fast.connection;

import android.os.Handler;
import android.os.Looper;

import com.tornelor.fast.listener.HitListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts a hit as a form body to each URL in turn until one answers 2xx. The network runs on a
 * background thread; the listener hears the outcome on the main thread.
 */
public class HitSender {

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Each call gets its own thread and tries the URLs in order, stopping at the first 2xx. With
     * an empty array the listener hears "no collect URL". Otherwise it hears the text of the last
     * failure.
     */
    public static void send(final HitRequest request, final String[] urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = "no collect URL";
                for (String url : urls) {
                    try {
                        deliver(request.listener, post(url, formBody(request.hits)), null);
                        return;
                    } catch (Throwable t) {
                        error = t.toString();
                    }
                }
                deliver(request.listener, null, error);
            }
        }).start();
    }

    // Pairs hits[0]=hits[1]&hits[2]=hits[3]..., each URL-encoded.
    private static String formBody(String[] hits) throws IOException {
        StringBuilder body = new StringBuilder();
        // The i + 1 < length test drops a lone last key: {"t","event","ea"} gives "t=event".
        for (int i = 0; i + 1 < hits.length; i += 2) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(hits[i], "UTF-8")).append('=').append(URLEncoder.encode(hits[i + 1], "UTF-8"));
        }
        return body.toString();
    }

    private static byte[] post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // Only 2xx counts. A 404 or 500 throws here, so send moves on to the next URL.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " from " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            in.close();
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts to the main looper so listeners can touch views. On success onBytes always runs before
     * onResponse. On failure only onResponse runs, with a null response.
     */
    private static void deliver(final HitListener listener, final byte[] body, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (body == null) {
                    listener.onResponse(null, error);
                    return;
                }
                listener.onBytes(body);
                listener.onResponse(new String(body, StandardCharsets.UTF_8), null);
            }
        });
    }
}
