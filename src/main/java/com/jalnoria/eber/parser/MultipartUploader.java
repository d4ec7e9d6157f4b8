/*
 * Sends a form, with an optional picture, as one request on a new thread and hands the reply body
 * back on the main thread. The thread runs upload(), which opens the connection through
 * WebRequest.open, streams every part, then reads status and body through WebRequest.readAnswer;
 * WebRequest.deliver posts the result. An exception in upload is logged and leaves the body at its
 * starting value, so deliver still runs exactly once per upload.
 */
package com.jalnoria.eber.parser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.utils.AppLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A multipart/form-data POST, started by the constructor, answered like WebRequest (same
 * server.url setting, same main-thread callback, "" on failure). Each field is a text part,
 * except "pictureData", which becomes a file part when there is a picture: the given file, or
 * else the file at the path the field holds. Null values are left out.
 */
public class MultipartUploader {

    private static final String TAG = "MultipartUploader";
    private static final String PICTURE_FIELD = "pictureData";
    private static final String LINE_END = "\r\n";

    public MultipartUploader(Context context, final String url, final HashMap<String, String> fields,
                             final int serviceCode, final ApiCallback callback, final File file) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = "";
                try {
                    body = upload(url, fields, file);
                } catch (Exception e) {
                    AppLog.handleException(TAG, e);
                }
                WebRequest.deliver(mainHandler, body, serviceCode, callback);
            }
        }).start();
    }

    private static String upload(String url, HashMap<String, String> fields, File file)
            throws IOException {
        // The same boundary must appear in the Content-Type header and in every delimiter line;
        // nanoTime makes it vary from one upload to the next.
        String boundary = "----Boundary" + System.nanoTime();
        HttpURLConnection connection = WebRequest.open(url, "POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = new BufferedOutputStream(connection.getOutputStream());
        // HashMap order is unspecified, so parts can be written in any order.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null) {
                continue;
            }
            // A file part is chosen only for the pictureData key, and a passed-in file wins over
            // the path the field holds; with no non-null pictureData entry the file argument is
            // never sent.
            File picture = PICTURE_FIELD.equals(field.getKey()) ? pictureFile(field.getValue(), file)
                    : null;
            write(out, "--" + boundary + LINE_END + "Content-Disposition: form-data; name=\""
                    + field.getKey() + "\"");
            if (picture == null) {
                // A blank line ends the part headers, then come the value and a CRLF before the
                // next boundary.
                write(out, LINE_END + LINE_END + field.getValue() + LINE_END);
            } else {
                // Looks the type up from the file name's extension, so photo.jpg gives image/jpeg;
                // an unknown extension gives null and the part is sent as
                // application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(picture.getName());
                write(out, "; filename=\"" + picture.getName() + "\"" + LINE_END + "Content-Type: "
                        + (type == null ? "application/octet-stream" : type) + LINE_END + LINE_END);
                InputStream in = new FileInputStream(picture);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                in.close();
                write(out, LINE_END);
            }
        }
        write(out, "--" + boundary + "--" + LINE_END);
        // Closing flushes the buffered parts, and must come before readAnswer asks for the status.
        out.close();
        return WebRequest.readAnswer(connection);
    }

    /**
     * A path in the field is used only when it is non-empty and names an existing regular file;
     * any other text, such as a web address, makes the part plain text.
     */
    private static File pictureFile(String path, File file) {
        if (file != null) {
            return file;
        }
        File atPath = new File(path);
        return !path.isEmpty() && atPath.isFile() ? atPath : null;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
