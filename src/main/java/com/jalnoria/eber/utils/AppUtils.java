/*
 * Helpers used across the screens. Most are pure checks and conversions: network and
 * location-permission state, email and prefix tests, drawing and JPEG/Base64 encoding of bitmaps,
 * and display texts built from string resources. The one piece of shared state is a static
 * progress dialog. showCustomProgressDialog replaces it, and removeCustomProgressDialog dismisses
 * it and forgets it. Failures inside a helper are logged through AppLog and a fallback value is
 * returned, so no exception reaches the caller.
 */
package com.jalnoria.eber.utils;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import com.ondemandbay.brinew.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: the one progress dialog, toasts, checks, bitmaps and
 * display texts.
 */
public final class AppUtils {

    /**
     * The app shows at most one progress dialog at a time; showing a new one closes the old one.
     */
    private static ProgressDialog progressDialog;

    private AppUtils() {
    }

    public static void showCustomProgressDialog(Context context, String message, boolean cancelable,
                                                DialogInterface.OnCancelListener cancelListener) {
        // Closing any earlier dialog first keeps the static reference pointing at the dialog on
        // screen; otherwise an older dialog would stay open with nothing left to dismiss it.
        removeCustomProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        // Touches outside the dialog never close it, so only the back key can cancel it, and only
        // when cancelable is true; cancelListener then runs.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public static void removeCustomProgressDialog() {
        // dismiss is skipped for a dialog that is no longer showing. An IllegalArgumentException
        // from a window that is gone is logged, and the reference is still cleared, so the next
        // show starts fresh.
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The window of its activity is already gone.
                AppLog.handleException("AppUtils", e);
            }
            progressDialog = null;
        }
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the text of the string resource error_code_&lt;errorCode&gt;, or "Error &lt;errorCode&gt;"
     * when the app has no text for that code.
     */
    public static void showErrorToast(String errorCode, Context context) {
        // getIdentifier returns 0 when no such resource exists. For example, errorCode "123" looks
        // up error_code_123 and, if it is absent, shows the text_error string followed by " 123".
        int id = context.getResources().getIdentifier("error_code_" + errorCode, "string",
                context.getPackageName());
        showToast(id != 0 ? context.getString(id) : context.getString(R.string.text_error) + " "
                + errorCode, context);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline; a network
        // that exists but is still connecting also gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasLocationPermission(Context context) {
        // Either permission is enough, so a coarse-only grant also gives true.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isValidEmail(String email) {
        // TextUtils.isEmpty runs first and rejects null, so the pattern matcher never gets a null
        // email.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean hasAnyPrefix(String text, String... prefixes) {
        if (text != null) {
            // Null text or an empty prefix list gives false, and an empty prefix matches any
            // non-null text.
            for (String prefix : prefixes) {
                if (text.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The device's time zone id, such as "Europe/Madrid".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * True from Android 7 on, where a camera gets a FileProvider content URI instead of a file
     * URI.
     */
    public static boolean isNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The bitmap as JPEG bytes in Base64.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the largest size, and the Base64 DEFAULT flags wrap
        // the output into lines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Draws any drawable (not only a BitmapDrawable) into a bitmap of its own size, at least
     * 1x1 pixels.
     */
    public static Bitmap bitmapFromDrawable(Drawable drawable) {
        // The drawable's own bitmap is returned as is and is not copied here; a BitmapDrawable
        // without a bitmap falls through to the drawing path below.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // The intrinsic width and height are -1 for a drawable without a size, such as a plain
        // colour. Math.max then gives a 1x1 bitmap, because createBitmap rejects a size that is
        // not positive.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas; otherwise the drawable draws at whatever bounds it
        // had, possibly empty ones.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getBitmapFromResource(Context context, int drawableId) {
        return bitmapFromDrawable(ContextCompat.getDrawable(context, drawableId));
    }

    /**
     * The distance unit of a city: 1 is kilometres, any other value miles.
     */
    public static String getDistanceUnit(Context context, int unit) {
        return unit == 1 ? "km" : "mi";
    }

    /**
     * For example "ETA : 4 min".
     */
    public static String getEtaText(Context context, String minutes) {
        return context.getString(R.string.text_eta) + " : " + minutes + " "
                + context.getString(R.string.text_unit_min);
    }

    /**
     * The short display form of an address: its first comma-separated part, such as "12 Main St"
     * for "12 Main St, Springfield, USA". Null gives "".
     */
    public static String getShortAddress(String address) {
        if (address == null) {
            return "";
        }
        // With no comma the whole address is returned trimmed, and an address that starts with a
        // comma gives "".
        int comma = address.indexOf(',');
        return (comma < 0 ? address : address.substring(0, comma)).trim();
    }

    /**
     * The text URL-encoded as UTF-8, for a query parameter.
     */
    public static String encodeAddress(String address) {
        try {
            // Spaces become "+", as in form encoding; for example "12 Main St" gives "12+Main+St".
            // UTF-8 is a standard Java charset, so the catch below returns the raw text only in
            // theory.
            return URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.handleException("AppUtils", e);
            return address;
        }
    }

    /**
     * For example "1st", "2nd", "3rd", "11th", "22nd".
     */
    public static String getDayOfMonthWithSuffix(int day) {
        // The teens take "th" whatever their last digit: 11, 12 and 13, and also 111 to 113, end
        // in "th". Other days go by their last digit, so 21 gives 21st and 23 gives 23rd.
        if (day % 100 >= 11 && day % 100 <= 13) {
            return day + "th";
        }
        switch (day % 10) {
            case 1:
                return day + "st";
            case 2:
                return day + "nd";
            case 3:
                return day + "rd";
            default:
                return day + "th";
        }
    }
}
