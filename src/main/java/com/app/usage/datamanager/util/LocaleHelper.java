package com.app.usage.datamanager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the language chosen in settings and applies it to contexts and date labels.
 */
public class LocaleHelper {

    private static final String PREFERENCES = "locale";
    private static final String SELECTED_LANGUAGE = "selected_language";

    /** Formats millis with the pattern in the persisted language. */
    public static String formatDateCustom(Context context, long millis, String pattern) {
        Locale locale = Locale.forLanguageTag(getPersistedLanguage(context));
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    /** The persisted language code; the device language when none was chosen. */
    public static String getPersistedLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /** Persists the language and returns the context configured for it. */
    public static Context setLocale(Context context, String language) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // commit, not apply: settings ends the process right after choosing a language.
        preferences.edit().putString(SELECTED_LANGUAGE, language).commit();

        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
