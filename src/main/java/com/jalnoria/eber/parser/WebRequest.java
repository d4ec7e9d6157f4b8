/*
 * Runs one JSON or query-string HTTP request on a new thread and returns the body on the main
 * thread. send() builds the URL or body, open() applies the server override and timeouts,
 * readAnswer() keeps only 2xx bodies, and deliver() passes the body through ResponseParser before
 * the callback. open, readAnswer, serverUrl and deliver are package-level so MultipartUploader
 * follows the same steps.
 */
package com.jalnoria.eber.parser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.utils.AppLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * One HTTP request, started by the constructor on a background thread. The answer goes to
 * callback.onResponse(body, serviceCode) on the main thread: "" when the request failed or the
 * session expired (ResponseParser.checkResponseError then signs the user out). A null callback
 * is allowed.
 * <p>
 * When the system property server.url is set (for example http://127.0.0.1:8081), every request
 * goes to that server with the URL's path and query; otherwise to the URL as written.
 */
public class WebRequest {

    private static final String TAG = "WebRequest";
    /**
     * Used for both the connect and the read timeout; a server that stalls longer ends in a
     * SocketTimeoutException, which the thread logs and turns into an empty answer.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * @param params the JSON body of a POST, or the query parameters of a GET; may be null
     * @param method "POST" or "GET"
     */
    public WebRequest(Context context, final String url, final JSONObject params,
                      final int serviceCode, final ApiCallback callback, final String method) {
        // Bound to the main looper, so deliver's post runs on the main thread whatever thread
        // created the request.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = "";
                try {
                    body = send(url, params, method);
                } catch (Exception e) {
                    AppLog.handleException(TAG, e);
                }
                deliver(mainHandler, body, serviceCode, callback);
            }
        }).start();
    }

    private static String send(String url, JSONObject params, String method) throws IOException {
        boolean isGet = "GET".equalsIgnoreCase(method);
        if (isGet && params != null && params.length() > 0) {
            // Joins with & when the URL already has a query and ? otherwise; keys and values are
            // URL-encoded, so origin with 1.5,2.5 becomes origin=1.5%2C2.5.
            StringBuilder query = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(params.optString(key), "UTF-8"))
                        .append(keys.hasNext() ? "&" : "");
            }
            url = query.toString();
        }
        HttpURLConnection connection = open(url, method);
        // A POST with null params sends no body, and GET params were already moved into the URL.
        if (!isGet && params != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes("UTF-8"));
            out.close();
        }
        return readAnswer(connection);
    }

    static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * The URL to send to: the server.url base with the URL's path and query when that property is
     * set, the URL itself otherwise.
     */
    static String serverUrl(String url) throws IOException {
        String server = System.getProperty("server.url");
        if (server == null || server.isEmpty()) {
            return url;
        }
        // getFile() gives path plus query, so a URL with path /a/b and query c=1 yields /a/b?c=1
        // after the base; a URL with neither gets "/".
        String pathAndQuery = new URL(url).getFile();
        // Trailing slashes are stripped from the base so joining it with the path never doubles
        // the slash.
        return server.replaceAll("/+$", "") + (pathAndQuery.isEmpty() ? "/" : pathAndQuery);
    }

    /**
     * The body of a 2xx answer, or "" for any other status.
     */
    static String readAnswer(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // For any status outside 200 to 299 only the status is logged; the error body is not
            // read.
            if (status < 200 || status >= 300) {
                AppLog.log(TAG, "HTTP " + status + " from " + connection.getURL());
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on both the empty and the read paths, and also when getResponseCode throws.
            connection.disconnect();
        }
    }

    static void deliver(Handler mainHandler, final String body, final int serviceCode,
                        final ApiCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // checkResponseError runs on the main thread; when it returns false the body is
                // swapped for "" before the callback sees it.
                String answer = ResponseParser.getInstance().checkResponseError(body) ? body : "";
                if (callback != null) {
                    callback.onResponse(answer, serviceCode);
                }
            }
        });
    }
}
