package com.app.usage.datamanager.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.app.usage.datamanager.util.LocaleHelper;

/**
 * Base of every screen: applies the language persisted by LocaleHelper.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base, LocaleHelper.getPersistedLanguage(base)));
    }
}
