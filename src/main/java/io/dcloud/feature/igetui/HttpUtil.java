/*
 * Sends a url-encoded form as an HTTP POST on a new background thread and reports the response
 * body, or any exception, to the callback from that same thread. Callers that touch views must
 * switch back to the main thread themselves.
 */
package io.dcloud.feature.igetui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtil {
    public interface IHttpCallback {
        void onSuccess(String result);

        void onFail(Exception e);
    }

    /**
     * POSTs form, url-encoded, to url off the main thread, and answers callback on that thread.
     */
    public static void doPost(final String url, final Map<String, String> form, final IHttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    // Pairs are joined with '&' in the map's iteration order, e.g. {a=1, b=x y}
                    // gives a=1&b=x+y.
                    for (Map.Entry<String, String> entry : form.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        // String.valueOf turns a null value into the text "null" rather than
                        // failing.
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the output stream before reading completes the request body.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    // getInputStream throws for HTTP error statuses (400 and above), so those
                    // reach onFail, not onSuccess.
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            result.write(buffer, 0, n);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    callback.onSuccess(result.toString("UTF-8"));
                } catch (Exception e) {
                    // Any failure, including one thrown inside onSuccess, ends here and calls
                    // onFail.
                    callback.onFail(e);
                }
            }
        }).start();
    }
}
