package com.jalnoria.eber.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image files for the camera, the cropper and uploads. New files go to the app's external
 * Pictures folder, which the manifest's FileProvider shares (res/xml/file_paths.xml).
 */
public class ImageFileHelper {

    private final Context context;

    public ImageFileHelper(Context context) {
        this.context = context;
    }

    /**
     * A new, empty, uniquely named jpg file.
     */
    public File createImageFile() {
        return newImageFile(context);
    }

    private static File newImageFile(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile creates the file on disk and puts a random number between the prefix
            // and the suffix, so two calls in the same millisecond still give different names.
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", folder);
        } catch (IOException e) {
            AppLog.handleException("ImageFileHelper", e);
            // This fallback only names a file and does not create it; it comes into being when
            // something first writes to it.
            return new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        }
    }

    public Uri getUriFromPath(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * The file path of a file:// or content:// URI. Content that is not a file on the device
     * (such as a FileProvider or cloud URI) is first copied into a new image file.
     */
    public String getPathFromUri(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The column index is -1 when the provider has no DATA column, and path then stays
                // null.
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = column < 0 ? null : cursor.getString(column);
            }
        } catch (RuntimeException e) {
            AppLog.handleException("ImageFileHelper", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The MediaStore path is used only when the app can read that file; otherwise the content
        // is copied.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return getImageFileFromUri(context, context.getContentResolver(), uri).getPath();
    }

    /**
     * The file behind the URI: the file itself for a file:// URI, otherwise a new image file with a
     * copy of the content.
     */
    public static File getImageFileFromUri(Context context, ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File file = newImageFile(context);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while (in != null && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            AppLog.handleException("ImageFileHelper", e);
        } finally {
            // Both streams are closed even after an error, and close logs and swallows its own
            // failure so that the second close still runs.
            close(in);
            close(out);
        }
        return file;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                AppLog.handleException("ImageFileHelper", e);
            }
        }
    }
}
