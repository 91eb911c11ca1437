/*
 * Sends the user to the system Usage Access settings and waits for the usage-stats permission to
 * be granted. onStartCommand opens the settings and registers an AppOps mode listener once. When
 * that listener sees the mode ALLOWED for this app's uid, it unregisters itself, brings
 * SplashScreen forward and stops the service. The listener field also serves as the flag that a
 * watch is running.
 */
package com.app.usage.datamanager.util;

import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.app.usage.datamanager.ui.SplashScreen;

/**
 * Started with service_action = "service_action_check": opens the system Usage Access settings
 * and watches the usage-stats permission. Once it is allowed, SplashScreen is brought back and the
 * service stops.
 */
public class AppService extends Service {

    private AppOpsManager appOpsManager;
    private AppOpsManager.OnOpChangedListener usageAccessListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "service_action_check".equals(intent.getStringExtra("service_action"))) {
            Log.d("APP_SERVICE", "check usage access");
            Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsIntent);
            watchUsageAccess();
        }
        // If the process is killed, the service is not restarted, and the watch is lost until the
        // service is started again.
        return START_NOT_STICKY;
    }

    private void watchUsageAccess() {
        // A repeated start while a watch is running only reopens the settings and adds no second
        // listener.
        if (usageAccessListener != null) {
            return;
        }
        appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // The callback fires on any change to this op for the package, so the mode is read again.
        // A change to a mode other than allowed keeps the watch in place.
        usageAccessListener = (op, packageName) -> {
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getPackageName());
            if (mode == AppOpsManager.MODE_ALLOWED) {
                Log.d("APP_SERVICE", "usage access allowed");
                appOpsManager.stopWatchingMode(usageAccessListener);
                usageAccessListener = null;
                Intent splashIntent = new Intent(getApplicationContext(), SplashScreen.class);
                // A service context needs NEW_TASK to start an activity. CLEAR_TOP removes screens
                // stacked above an existing SplashScreen.
                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(splashIntent);
                stopSelf();
            }
        };
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getPackageName(), usageAccessListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
