/*
 * Static helpers for screen size and class, connectivity, the current locale, a shared date format
 * and reading a file as Base64. The methods read from the given Context or path and keep no state;
 * the only shared value is the formatter.
 */
package com.valvoza.jetcontacts.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {

    public static class DateTime {
        /**
         * Date and time joined by a "T", which the contact list shows as "|".
         */
        public static final SimpleDateFormat DATE_HOUR_FORMATTER = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm", Locale.getDefault());
    }

    public static int getScreenWidth(Context context) {
        // Pixels from the current display metrics, so the value changes with orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Either test is enough: a screen size class of large or above, or a smallest width of at
        // least 600dp.
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                || configuration.smallestScreenWidthDp >= 600;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // As elsewhere in the app, with no ConnectivityManager the device is taken as online.
        if (connManager == null) return true;
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Offline when there is no active network or the active one is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static Locale getLocale(Context context) {
        // The first locale in the configuration's list, which is the user's preferred one.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /**
     * The file's bytes as Base64 on one line, or null when the file cannot be read.
     */
    public static String getBase64Image(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 8 KB at a time; the whole file ends up in one byte array in memory before it
            // is encoded.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // NO_WRAP keeps the output free of line breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e("BASE64 IMAGE", path, e);
            // Try-with-resources closes the stream on both the success and the failure path.
            return null;
        }
    }
}
