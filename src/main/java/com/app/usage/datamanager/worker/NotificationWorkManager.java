/*
 * Runs as a WorkManager job that refreshes stored network usage in Room and then posts a
 * notification summarising Wi-Fi and mobile data for today and for the last seven days. doWork
 * sets the UserManager and user-handle fields and, on API 24 and later, requires the profile to be
 * unlocked. It then calls writeDataToRoom, which re-collects usage from the day before the last
 * stored update through today, inserts the batch, and only then calls showNotification with text
 * that getUsageSummary builds from Room totals. Failures travel upward as plain Exceptions that
 * keep only the message, and doWork chooses retry or failure by matching that message text.
 */
package com.app.usage.datamanager.worker;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.app.usage.datamanager.R;
import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.ui.SplashScreen;
import com.app.usage.datamanager.util.DataManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class NotificationWorkManager extends Worker {
    /**
     * Both are assigned at the start of each doWork, and isUserUnlocked depends on userManager
     * already being set.
     */
    UserHandle myUserHandle;
    UserManager userManager;
    private static final Locale FIXED_LOCALE = Locale.US;

    public NotificationWorkManager(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("NOTIFICATION_WORKER<><>", "DO WORK CALLED");
        userManager = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
        myUserHandle = android.os.Process.myUserHandle();
        try {
            // UserManager.isUserUnlocked exists from API 24. Below that, no unlock check is made
            // and the data is written directly. A locked profile ends the run with failure rather
            // than retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isUserUnlocked(myUserHandle)) {
                    try {
                        writeDataToRoom();
                    } catch (Exception e) {
                        throw new Exception(e.getMessage());
                    }

                } else return Result.failure();
            } else try {
                writeDataToRoom();
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        } catch (Exception e) {
            String message = e.getMessage();
            Log.d("NOTIFICATION_WORKER<><>", "Error: " + e.getMessage());
            // The text must stay exactly equal to the message thrown in showNotification. Every
            // rethrow on the way keeps only e.getMessage(), so this string is the only signal that
            // survives. A missing permission gives retry; any other error gives failure.
            if (message != null && message.equals("Notification Permission is not granted")) {
                Log.d("NOTIFICATION_WORKER<><>", "DO WORK RETRY");
                return Result.retry();
            } else {
                Log.d("NOTIFICATION_WORKER<><>", "DO WORK FAILED");
                return Result.failure();
            }
        }
        Log.d("NOTIFICATION_WORKER<><>", "DO WORK SUCCEEDED");
        return Result.success();

    }

    private void writeDataToRoom() throws Exception {
        DataManager dataManager = new DataManager(getApplicationContext());
        try {
            // The same refresh as the widget's incremental path: the last-update instant is cut to
            // its day, stepped back one day, and both days are deleted before they are collected
            // again.
            long lst_backup = DatabaseClient.getInstance(getApplicationContext())
                    .getAppDatabase().usageDao().getlastdataupdated();
            Calendar lst = Calendar.getInstance();
            lst.setTimeInMillis(lst_backup);
            String lst_date = getDate(lst.getTimeInMillis(),
                    "dd/MM/yyyy");
            Log.e("Last_back_up_date", lst_date + " ");
            String c_date = getDate(Calendar.getInstance().getTimeInMillis(),
                    "dd/MM/yyyy");
            Log.e("current_date", c_date + " ");

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
                    FIXED_LOCALE);
            Date startDate;
            try {
                startDate = sdf.parse(lst_date);
            } catch (ParseException e) {
                Log.d("NOTIFICATION_WORKER<><>", Objects.requireNonNull(e.getMessage()));
                throw new Exception(Objects.requireNonNull(e.getMessage()));
            }
            Calendar end = Calendar.getInstance();
            end.setTime(startDate);
            end.add(Calendar.DATE, -1);
            String yesterday = getDate(end.getTimeInMillis(),
                    "dd/MM/yyyy");
            Log.e("Yesterday", yesterday + " ");

            DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                    .usageDao().delete_data(yesterday);
            DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                    .usageDao().delete_data(lst_date);

            int n_lastdays = nDays_Between_Dates(yesterday, c_date);


            // Example: last update on day 10 and today is day 12 gives n_lastdays = 3. Days 9 to
            // 11 are collected as full 00:00:00.000 to 23:59:59.999 windows, and today is
            // collected from midnight to now.
            for (int i = n_lastdays; i >= 0; i--) {
                long startdate;
                long enddate;
                if (i == 0) {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, -i);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    startdate = c.getTimeInMillis();

                    enddate = Calendar.getInstance().getTimeInMillis();
                } else {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, -i);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    startdate = c.getTimeInMillis();

                    Calendar c1 = Calendar.getInstance();
                    c1.add(Calendar.DATE, -i);
                    c1.set(Calendar.HOUR_OF_DAY, 23);
                    c1.set(Calendar.MINUTE, 59);
                    c1.set(Calendar.SECOND, 59);
                    c1.set(Calendar.MILLISECOND, 999);
                    enddate = c1.getTimeInMillis();
                }
                // Unlike the widget, a failed day (RuntimeException included) aborts the whole
                // write. Nothing from this run is inserted and no notification is shown.
                try {
                    dataManager.getNetwork(startdate, enddate);
                } catch (RemoteException | IOException | RuntimeException e) {
                    Log.d("NOTIFICATION_WORKER<><>", Objects.requireNonNull(e.getMessage()));
                    throw new Exception(Objects.requireNonNull(e.getMessage()));
                }
            }
            DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                    .usageDao().addEventList(dataManager.DataUsageList());
            // Reached only after the insert, so the summary is read from totals that already
            // include this run's data.
            showNotification();
        } catch (Exception e) {
            Log.d("NOTIFICATION_WORKER<><>", Objects.requireNonNull(e.getMessage()));
            throw new Exception(Objects.requireNonNull(e.getMessage()));
        }
    }


    private void showNotification() throws Exception {
        String usageSummary = getUsageSummary();
        // A null summary means at least one of the four totals had no rows. The resulting message
        // does not match the permission text, so doWork returns failure.
        if (usageSummary == null) throw new Exception("Usage Summary is Null");

        Intent intent = new Intent(this.getApplicationContext(), SplashScreen.class);
        // Started from a non-activity context, so NEW_TASK is needed; CLEAR_TASK makes the tap
        // open SplashScreen on a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = null;
        // From API 31 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is added there;
        // UPDATE_CURRENT replaces the extras of an existing intent with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "data_usage_channel")
                .setSmallIcon(R.drawable.ic_rate)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(usageSummary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true).setContentIntent(pIntent);


        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(getApplicationContext());


        // The notification is fully built before this check. Without the permission the exception
        // message below makes doWork return retry, so WorkManager runs the job again later.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            throw new Exception("Notification Permission is not granted");
        }
        // Fixed id 111 means each run replaces the previous summary notification instead of adding
        // another.
        notificationManager.notify(111, builder.build());


    }

    /**
     * Adds lines in a fixed order: daily Wi-Fi, weekly Wi-Fi, daily mobile, weekly mobile, each as
     * "label: formatted size". It returns the text only when all four totals exist; the first
     * missing one returns null and later totals are not queried.
     */
    private String getUsageSummary() {
        StringBuilder summary = new StringBuilder(); // use string builder for efficiency
        long dailyUsage = getUsage("wifi", true);
        if (dailyUsage != -1L) {
            summary.append(getApplicationContext().getString(R.string.daily_wifi_usage)).append(": ").
                    append(Formatter.formatFileSize(getApplicationContext(), dailyUsage)).append("\n");

            long weeklyUsage = getUsage("wifi", false);
            if (weeklyUsage != -1L) {
                summary.append(getApplicationContext().getString(R.string.weekly_wifi_usage)).append(": ").
                        append(Formatter.formatFileSize(getApplicationContext(), weeklyUsage)).append("\n");

                long dailyMobileData = getUsage("mobile_data", true);
                if (dailyMobileData != -1L) {
                    summary.append(getApplicationContext().getString(R.string.daily_mobile_data_usage)).append(": ").
                            append(Formatter.formatFileSize(getApplicationContext(), dailyMobileData)).append("\n");

                    long weeklyMobileData = getUsage("mobile_data", false);
                    if (weeklyMobileData != -1L) {
                        summary.append(getApplicationContext().getString(R.string.weekly_mobile_data_usage)).append(": ").
                                append(Formatter.formatFileSize(getApplicationContext(), weeklyMobileData)).append("\n");

                        return summary.toString();
                    }
                }
            }

        }
        return null;
    }

    /**
     * Daily spans today from 00:00:00.000 to 23:59:59.999. Weekly spans local midnight six days
     * back to now, which is seven calendar days including today. For example, on day 10 at 15:00
     * it covers day 4 00:00 to day 10 15:00. A null total, meaning no matching rows, becomes -1,
     * while a real total of 0 is returned as 0.
     */
    private long getUsage(final @NonNull String type, boolean isDaily) {

        Calendar start = Calendar.getInstance(); // get a calendar instance
        Calendar end = Calendar.getInstance(); // get a calendar instance
        if (isDaily) {
            start.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
            start.set(Calendar.MINUTE, 0); // set minute in hour
            start.set(Calendar.SECOND, 0); // set second in minute
            start.set(Calendar.MILLISECOND, 0); // set millisecond in second
            end.set(Calendar.HOUR_OF_DAY, 23); // set hour to last hour of the day
            end.set(Calendar.MINUTE, 59); // set minute in hour
            end.set(Calendar.SECOND, 59); // set second in minute
            end.set(Calendar.MILLISECOND, 999); // set millisecond in second
        } else {
            start.add(Calendar.DATE, -6);
            start.set(Calendar.HOUR_OF_DAY, 0); // set hour to midnight
            start.set(Calendar.MINUTE, 0); // set minute in hour
            start.set(Calendar.SECOND, 0); // set second in minute
            start.set(Calendar.MILLISECOND, 0); // set millisecond in second
        }

        @Nullable
        Long total = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao()
                .getTotalusage(start.getTimeInMillis(), end.getTimeInMillis(), type);

        if (total != null)
            return total;
        else return -1;
    }

    /**
     * Same whole-day gap as the widget's version: dd/MM/yyyy inputs, rounded to days, absolute
     * value. Here a parse failure is logged and gives 0.
     */
    public static int nDays_Between_Dates(String lst_date, String end_date) {
        int day = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy",
                    FIXED_LOCALE);
            Date firstDateObject = formatter.parse(lst_date);
            Date secondDateObject = formatter.parse(end_date);
            long differenceInTime
                    = secondDateObject.getTime() - firstDateObject.getTime();

            day = (int) Math.round(differenceInTime / (1000 * 60 * 60 * 24.0));


        } catch (ParseException e) {
            Log.d("Exception", Objects.requireNonNull(e.getMessage()));
        }

        return Math.abs(day);
    }

    /**
     * Formats in the device's default time zone with FIXED_LOCALE, so the dd/MM/yyyy strings match
     * those parsed in writeDataToRoom.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat,
                FIXED_LOCALE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * A null handle counts as locked. Otherwise the answer comes from the UserManager set in
     * doWork.
     */
    public boolean isUserUnlocked(UserHandle user) {
        boolean isUserUnlocked = false;
        if (user != null)
            isUserUnlocked = userManager.isUserUnlocked(user);

        return isUserUnlocked;
    }
}
