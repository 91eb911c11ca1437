/*
 * Shows a splash screen, prepares the settings that decide the next screen, and fills the usage
 * database before handing off. onCreate picks a light or dark layout from a saved flag and starts
 * a remote config fetch that may replace launchMobileActivity. Until the messaging listener marks
 * the install as logged, it also sends the messaging token and install referrer to analytics. Each
 * onResume checks the usage-stats app op: without it, a dialog starts AppService; with it, MyTask
 * collects per-day data through DataManager and stores it. After the task, a dynamic link is read,
 * and three seconds later the activity opens MobileDataActivity or WifiActivity and finishes.
 */
package com.app.usage.datamanager.ui;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.app.usage.datamanager.R;
import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.room.NetworkDataUsageRoom;
import com.app.usage.datamanager.util.AppService;
import com.app.usage.datamanager.util.DataManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.privitro.multivariate_core.MultivariateAPI;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SplashScreen extends BaseActivity {

    /**
     * Built in onCreate; MyTask creates its own DataManager on the application context and does
     * not read this field.
     */
    DataManager manager;

    /**
     * The circular bar shows only during the three-second wait after the data task; the horizontal
     * bar shows the task's progress.
     */
    ProgressBar circularProgressBar;
    ProgressBar horizontalProgressBar;

    private FirebaseAnalytics mAnalytics;
    private FirebaseCrashlytics mCrashlytics;
    private InstallReferrerClient referrerClient;
    /**
     * Holds the dynamic link's redirectPage query parameter, or null. The delayed navigation reads
     * it, so a link that resolves after that runnable has run changes nothing.
     */
    String deepLink_string = null;

    FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Created in getDataValue and written by both remote config listeners.
     */
    SharedPreferences.Editor editor;

    /**
     * Starts as the saved value (true if none is saved), is replaced when the remote fetch
     * succeeds, and chooses between MobileDataActivity and WifiActivity at navigation.
     */
    Boolean launchMobileActivity;
    /**
     * Set in MyTask.onPreExecute so that later resumes do not start a second data task.
     */
    boolean dataTaskStarted;

    /**
     * Used only for the unlocked-user check on Android N and later.
     */
    UserManager userManager;
    UserHandle myUserHandle;

    SharedPreferences sharedPreferences;
    /**
     * The "fcm" preferences hold isLogged, which gates the token and referrer logging.
     */
    SharedPreferences fcmPreference;
    /**
     * A fixed locale keeps the dd/MM/yyyy strings that getDate writes readable by the parsers
     * here, whatever the device language.
     */
    private static final Locale FIXED_LOCALE = Locale.US;

    /**
     * Sets up the window, reads saved flags, starts remote config and analytics work, then fetches
     * remote values. The data task is not started here; it waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        sharedPreferences = getSharedPreferences("remote", MODE_PRIVATE);
        Log.d("SPLASH_SCREEN", "ON_CREATE");
        // The dark_mode flag in the "remote" preferences chooses both the layout and the status
        // and navigation bar colors.
        if (sharedPreferences.getBoolean("dark_mode", false)) {

            setContentView(R.layout.activity_dark_splash_screen);
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.dark_status_bar_color));
            window.setNavigationBarColor(this.getResources().getColor(R.color.dark_status_bar_color));

        } else {

            setContentView(R.layout.activity_splash_screen);
            //This below code is for setting navigation bar and status bar color
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.app_background));
            window.setNavigationBarColor(this.getResources().getColor(R.color.app_background));
        }
        // The views are looked up after the last setContentView, so they belong to the layout
        // actually shown.
        horizontalProgressBar = findViewById(R.id.horizontal_progress);
        circularProgressBar = findViewById(R.id.circularProgressBar);

        userManager = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
        myUserHandle = android.os.Process.myUserHandle();

        manager = new DataManager(this);

        Log.d("Language", Locale.getDefault().toLanguageTag() + " - current language");
        fcmPreference = getApplicationContext().getSharedPreferences("fcm", Context.MODE_PRIVATE);
        // This saved value is what navigation uses if the fetch fails or has not finished when the
        // delayed runnable runs.
        launchMobileActivity = sharedPreferences.getBoolean("launchMobileActivity", true);
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // With a ten-second minimum interval, fetchAndActivate in getDataValue can reach the
        // server on nearly every launch.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(10).build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // isLogged becomes true only inside logFCM's listener, so both token and referrer logging
        // repeat on every launch until a token has arrived.
        boolean isLogged = fcmPreference.getBoolean("isLogged", false);

        mAnalytics = FirebaseAnalytics.getInstance(this);

        mCrashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports are tagged with the analytics instance id once it resolves. A failed task
        // or a null result leaves the user id unset.
        mAnalytics.getAppInstanceId().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                mCrashlytics.setUserId(Objects.requireNonNull(task.getResult()));
            }
        });
        // Errors thrown while registering either listener are logged and do not stop startup.
        if (!isLogged) {
            try {
                logFCM();
                logReferrer();
            } catch (Throwable error) {
                Log.e("FCM_Exception", error.toString());
            }
        }
        // Runs after the defaults are set, so a failed fetch still leaves the defaults and the
        // saved flag in place.
        getDataValue();
    }

    /**
     * Registers a listener that splits the messaging token into user properties named sp_id1,
     * sp_id2 and so on, then marks isLogged. The piece size is a fifth of the length, truncated.
     * Example: a 163-character token gives pieces of 32, and starts 0, 32, 64, 96, 128 and 160, so
     * six properties; the last holds 3 characters. A 160-character token gives exactly five. An
     * empty token sets no property but still sets isLogged.
     */
    private void logFCM() {
        try {
            MultivariateAPI.getInstance().setFcmListener(fcmToken -> {
                String user_property = "sp_id";
                int start = 0;
                int parts = 1;
                int partSize = fcmToken.length() / 5;
                while (start < fcmToken.length()) {
                    if ((start + partSize) >= fcmToken.length()) {
                        mAnalytics.setUserProperty(user_property + parts, fcmToken.substring(start));
                    } else {
                        mAnalytics.setUserProperty(user_property + parts, fcmToken.substring(start, start + partSize));
                    }
                    start += partSize;
                    parts++;
                }
                fcmPreference.edit().putBoolean("isLogged", true).apply();
            });
        } catch (Exception e) {
            Log.e("FCM", "Error Parsing FCM");
        }
    }

    /**
     * Connects to the install referrer service and sends the referrer string as one "referrer"
     * event. The string is cut into 36-character values named rf_id1, rf_id2 and so on. Example:
     * 80 characters give rf_id1 for characters 0 to 35, rf_id2 for 36 to 71, and rf_id3 for 72 to
     * 79. The connection is ended after an OK, not-supported or unavailable result and on
     * disconnect.
     */
    private void logReferrer() {
        try {
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                if (referrerClient.isReady()) {
                                    String rf_id = referrerClient.getInstallReferrer().getInstallReferrer();
                                    String referrer = "rf_id";
                                    int start = 0;
                                    int gap = 36;
                                    int parts = 1;
                                    Bundle params = new Bundle();
                                    while (start < rf_id.length()) {
                                        if ((start + gap) >= rf_id.length()) {
                                            params.putString(referrer + parts, rf_id.substring(start));
                                        } else {
                                            params.putString(referrer + parts, rf_id.substring(start, start + gap));
                                        }
                                        start += gap;
                                        parts++;
                                    }
                                    mAnalytics.logEvent("referrer", params);
                                }
                            } catch (RemoteException e) {
                                // A failed read is only logged; the connection is still ended
                                // below.
                                Log.e("RemoteException", e.toString());
                            }
                            referrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            referrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            referrerClient.endConnection();
                            break;
                        default:
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    referrerClient.endConnection();
                }
            });
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Starts fetchAndActivate and stores the results in the "remote" preferences for later
     * launches. The complete listener is tied to this activity, so it is dropped if the activity
     * stops before the fetch finishes.
     */
    private void getDataValue() {

        editor = sharedPreferences.edit();
        try {
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(SplashScreen.this, task -> {
                // The complete listener also runs on failure; only a successful task overwrites
                // launchMobileActivity and subscriptionActivityCall.
                if (task.isSuccessful()) {
                    launchMobileActivity = firebaseRemoteConfig.getBoolean("launchMobileActivity");
                    editor.putBoolean("launchMobileActivity", launchMobileActivity);
                    // commit writes synchronously on the main thread before the next value is
                    // read.
                    editor.commit();
                    Log.e("firebaseRemoteConfig", "launchMobileActivity : " + launchMobileActivity);
                    boolean subscriptionActivityCall = firebaseRemoteConfig.getBoolean("subscriptionActivityCall");
                    editor.putBoolean("subscriptionActivityCall", subscriptionActivityCall);
                    editor.commit();
                }
            }).addOnFailureListener(e -> {
                // On failure only subscriptionActivityCall is reset to false; launchMobileActivity
                // keeps its saved value.
                editor.putBoolean("subscriptionActivityCall", false);
                editor.commit();
            });
        } catch (IllegalArgumentException e) {
            Log.d("firebase_exception", "network error");
        }
    }

    /**
     * Called from every onResume. If access is missing, a dialog that cannot be dismissed asks for
     * it, and its button only starts AppService with service_action_check. If access is present
     * and no task has started, MyTask runs. On N and later a locked user skips the task until a
     * later resume finds the user unlocked.
     */
    private void checkUsagePermission() {
        if (!hasPermission(this)) {
            new AlertDialog.Builder(this)
                .setTitle("Permissions")
                .setMessage("Permission is requested for accessing the Usage Stats of Your Phone")
                .setPositiveButton("GRANT ACCESS", (dialog, which) -> {
                dialog.dismiss();
                Log.d("PERMISSION", "grant access");
                Intent serviceIntent = new Intent(this, AppService.class);
                serviceIntent.putExtra("service_action", "service_action_check");
                startService(serviceIntent);
            }).setCancelable(false).create().show();
        } else if (!dataTaskStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isUserUnlocked(myUserHandle)) {
                    new MyTask().execute();
                }
            } else {
                new MyTask().execute();
            }
        }
    }

    /**
     * Checks the usage-stats app op for this uid and package. Only MODE_ALLOWED counts, so
     * MODE_DEFAULT, MODE_IGNORED or a missing AppOpsManager all return false.
     */
    public boolean hasPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode;
        if (appOps != null) {
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
        }
        return false;
    }

    /**
     * A null handle returns false. The UserManager call needs API 24, and checkUsagePermission
     * calls this only under the Android N check.
     */
    public boolean isUserUnlocked(UserHandle userHandle) {
        if (userHandle != null) {
            return userManager.isUserUnlocked(userHandle);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("SPLASH_SCREEN", "ON_RESUME");
        // The check runs on every resume, so coming back from another screen checks the permission
        // again; a data task that has already started is not started again.
        checkUsagePermission();
    }

    @SuppressWarnings("NullableProblems")
    class MyTask extends AsyncTask<Integer, Integer, List<NetworkDataUsageRoom>> {

        @Override
        protected List<NetworkDataUsageRoom> doInBackground(@NonNull Integer... params) {
            List<NetworkDataUsageRoom> appEntityList = new ArrayList<>();
            DataManager manager = new DataManager(getApplicationContext());
            try {
                long lastUpdateDate = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                        .usageDao().getlastdataupdated();
                // A value of 0 is taken to mean nothing has been stored yet, which triggers the
                // full 20-day collection.
                if (lastUpdateDate == 0) {
                    Log.d("DB_HISTORY", "new");
                    // i from 0 to 19 covers today from midnight to now, then 19 earlier days, each
                    // from 00:00:00.000 to 23:59:59.999 in the default time zone.
                    for (int i = 0; i <= 19; i++) {
                        long timeForStartOfCurrentDay = 0L;
                        long timeForEndOfCurrentDay;
                        if (i == 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, -i);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            timeForStartOfCurrentDay = calendar.getTimeInMillis();
                            Calendar calendar1 = Calendar.getInstance();
                            timeForEndOfCurrentDay = calendar1.getTimeInMillis();
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, -i);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            timeForStartOfCurrentDay = calendar.getTimeInMillis();
                            Calendar calendar1 = Calendar.getInstance();
                            calendar1.add(Calendar.DATE, -i);
                            calendar1.set(Calendar.HOUR_OF_DAY, 23);
                            calendar1.set(Calendar.MINUTE, 59);
                            calendar1.set(Calendar.SECOND, 59);
                            calendar1.set(Calendar.MILLISECOND, 999);
                            timeForEndOfCurrentDay = calendar1.getTimeInMillis();
                        }
                        // A day that throws is logged and skipped, so the other days are still
                        // collected and stored.
                        try {
                            manager.getNetwork(timeForStartOfCurrentDay, timeForEndOfCurrentDay);
                        } catch (RemoteException | IOException | RuntimeException ex) {
                            Log.d("Exception", ex.toString());
                        }
                        // Progress runs i / 19 * 100, truncated: 0, 5, 10, 15, 21, ... 100 across
                        // the 20 iterations.
                        publishProgress((int) ((i / 19f) * 100));
                    }
                    DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao()
                            .addEventList(manager.DataUsageList());
                } else {
                    Log.d("DB_HISTORY", "old");
                    Calendar calender1 = Calendar.getInstance();
                    calender1.setTimeInMillis(lastUpdateDate);
                    // Formatting and then parsing the last-update time gives midnight of that day
                    // in the default time zone.
                    String Last_back_up_date = getDate(calender1.getTimeInMillis(), "dd/MM/yyyy");
                    Log.d("Last_back_up_date", Last_back_up_date);
                    String current_date = getDate(Calendar.getInstance().getTimeInMillis(), "dd/MM/yyyy");
                    Log.d("current_date", current_date);
                    Date u_date = null;
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", SplashScreen.FIXED_LOCALE);
                    try {
                        u_date = formatter.parse(Last_back_up_date);
                    } catch (final ParseException e) {
                        Log.d("ParseException", e.toString());
                    }
                    Calendar date1 = Calendar.getInstance();
                    date1.setTime(u_date);
                    // date2 is the day before the last update. Both it and the last update's own
                    // day are passed to delete_data before being collected again.
                    date1.add(Calendar.DATE, -1);
                    final String date2 = getDate(date1.getTimeInMillis(), "dd/MM/yyyy");
                    Log.e("Yesterday", date2);
                    DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                            .usageDao().delete_data(date2);
                    DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                            .usageDao().delete_data(Last_back_up_date);
                    // Example: a last update two days ago makes date2 three days ago, so DayCount
                    // is 3. i then runs 3, 2, 1 and 0, covering three days ago through today up to
                    // now.
                    int DayCount = nDays_Between_Dates(date2, current_date);
                    Log.d("DB_HISTORY", "Total DayCount : " + DayCount);
                    for (int i = DayCount; i >= 0; i--) {
                        long startOfDay = 0L, endOfDay;
                        if (i == 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, -i);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            startOfDay = calendar.getTimeInMillis();
                            Calendar calendar1 = Calendar.getInstance();
                            endOfDay = calendar1.getTimeInMillis();
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, -i);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            startOfDay = calendar.getTimeInMillis();
                            Calendar calendar1 = Calendar.getInstance();
                            calendar1.add(Calendar.DATE, -i);
                            calendar1.set(Calendar.HOUR_OF_DAY, 23);
                            calendar1.set(Calendar.MINUTE, 59);
                            calendar1.set(Calendar.SECOND, 59);
                            calendar1.set(Calendar.MILLISECOND, 999);
                            endOfDay = calendar1.getTimeInMillis();
                        }
                        try {
                            manager.getNetwork(startOfDay, endOfDay);
                        } catch (RemoteException | IOException | RuntimeException ex) {
                            Log.d("Exception", ex.toString());
                        }
                        // Progress rises as i falls. With DayCount 3, i = 3, 2, 1, 0 gives 0, 33,
                        // 66 and 100.
                        publishProgress((int) ((((float) (DayCount - i) / DayCount) * 100)));
                    }
                    DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao()
                            .addEventList(manager.DataUsageList());
                }

            } catch (RuntimeException e) {
                Log.d("RuntimeException", e.toString());
            }
            return appEntityList;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread inside execute(), so the flag is set before any
            // later onResume can check it.
            dataTaskStarted = true;
            // The bar stays hidden until the first progress value arrives.
            horizontalProgressBar.setVisibility(View.GONE);
            Log.d("PROGRESS_BAR", "STARTED");
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            horizontalProgressBar.setVisibility(View.VISIBLE);
            Log.d("PROGRESS_BAR", values[0] + " ");
            horizontalProgressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(List<NetworkDataUsageRoom> result) {
            // Runs on the main thread after collection ends, whether or not it succeeded. It
            // starts the dynamic link lookup and schedules navigation.
            horizontalProgressBar.setVisibility(View.GONE);
            Log.d("PROGRESS_BAR", "COMPLETED");
            circularProgressBar.setVisibility(View.VISIBLE);
            try {
                // The lookup is asynchronous; its listeners are tied to this activity, and only
                // the redirectPage parameter is kept.
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(getIntent())
                        .addOnSuccessListener(SplashScreen.this, pendingDynamicLinkData -> {
                            Log.e("HomeActivity", "We have a Dynamic Link!");
                            if (pendingDynamicLinkData != null) {
                                Uri deeplink = pendingDynamicLinkData.getLink();
                                if (deeplink != null) {
                                    Log.e("HomeActivity", "Here's the deep link Url : \n" + deeplink);
                                    deepLink_string = deeplink.getQueryParameter("redirectPage");
                                }
                            }
                        }).addOnFailureListener(SplashScreen.this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("HomeActivity", "Oops! we couldn't retrieved");
                    }
                });

            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }

            // After three seconds, navigation goes only to WifiActivity when launchMobileActivity
            // is false. Otherwise "settings" and "inApp" open MobileDataActivity with that
            // redirectPage extra, "wifiData" opens WifiActivity, and "mobileData", null or any
            // other value opens MobileDataActivity with no extra.
            new Handler(getMainLooper()).postDelayed(() -> {
                circularProgressBar.setVisibility(View.GONE);
                if (launchMobileActivity) {
                    if (deepLink_string != null && deepLink_string.equals("settings")) {
                        startActivity(new Intent(SplashScreen.this, MobileDataActivity.class).putExtra("redirectPage", "settings"));
                    } else if (deepLink_string != null && deepLink_string.equals("mobileData")) {
                        startActivity(new Intent(SplashScreen.this, MobileDataActivity.class));
                    } else if (deepLink_string != null && deepLink_string.equals("wifiData")) {
                        startActivity(new Intent(SplashScreen.this, WifiActivity.class));
                    } else if (deepLink_string != null && deepLink_string.equals("inApp")) {
                        startActivity(new Intent(SplashScreen.this, MobileDataActivity.class).putExtra("redirectPage", "inApp"));
                    } else {
                        startActivity(new Intent(SplashScreen.this, MobileDataActivity.class));
                    }
                } else {
                    startActivity(new Intent(SplashScreen.this, WifiActivity.class));
                }
                // Finishing removes the splash from the back stack.
                finish();
            }, 3000);
        }
    }

    /**
     * Parses both dd/MM/yyyy strings and returns the absolute number of days between them, so
     * argument order does not matter. If either string fails to parse, the result is 0.
     */
    public static int nDays_Between_Dates(final String date1_str, final String date2_str) {
        int diff;
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy", SplashScreen.FIXED_LOCALE);
        try {
            Date date1 = myFormat.parse(date1_str);
            Date date2 = myFormat.parse(date2_str);
            long d = Objects.requireNonNull(date2).getTime() - Objects.requireNonNull(date1).getTime();
            // The difference is rounded to whole days, so a day that a daylight-saving change
            // makes 23 or 25 hours long still counts as one. Example: 259,200,000 ms /
            // 86,400,000 gives 3.
            diff = (int) Math.round(d / (24 * 60 * 60 * 1000.0));
        } catch (ParseException e) {
            Log.d("ParseException", e.toString());
            diff = 0;
        }
        return Math.abs(diff);
    }

    /**
     * Formats the instant in the device's default time zone with the fixed locale. With
     * "dd/MM/yyyy" this gives two-digit day and month and a four-digit year separated by slashes.
     */
    public static String getDate(final long milliSeconds, final String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, SplashScreen.FIXED_LOCALE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
}
