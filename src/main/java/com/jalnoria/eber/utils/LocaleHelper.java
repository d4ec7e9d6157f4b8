/*
 * Builds a context whose resources load in the chosen language, and also sets the JVM default
 * locale.
 */
package com.jalnoria.eber.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the language the user chose in the app to a context.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * Returns a context whose resources use the given language code (such as "en" or "es"). A null
     * or empty code leaves the device language and returns the context unchanged.
     */
    public static Context setLocale(Context context, String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return context;
        }
        Locale locale = new Locale(languageCode);
        // setDefault changes the process-wide default, so number and date formatting elsewhere
        // follows the new language too.
        Locale.setDefault(locale);
        // The configuration is copied, so the given context keeps its own resources; only the
        // returned context uses the new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
