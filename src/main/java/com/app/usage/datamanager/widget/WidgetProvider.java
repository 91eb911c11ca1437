/*
 * Drives a home-screen widget that shows today's day and month plus today's Wi-Fi and mobile data
 * totals read from the Room usage table. Each update broadcast reaches onReceive, which stores the
 * Context in a field and starts MyTask. MyTask's background step re-collects per-day network usage
 * through DataManager.getNetwork and writes DataManager.DataUsageList() to Room in one batch. Its
 * main-thread step then reads today's totals back and pushes them to every widget instance.
 * onUpdate only attaches a tap that opens SplashScreen. The dd/MM/yyyy day strings from getDate
 * are what the DAO delete calls and nDays_Between_Dates consume.
 */
package com.app.usage.datamanager.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.RemoteViews;

import com.app.usage.datamanager.R;
import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.room.NetworkDataUsageRoom;
import com.app.usage.datamanager.ui.SplashScreen;
import com.app.usage.datamanager.util.DataManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Locale.US makes every formatted string the same on any device language, so the dd/MM/yyyy
     * text built by getDate parses back with the same pattern and matches what delete_data is
     * given.
     */
    private static final Locale FIXED_LOCALE = Locale.US;
    /**
     * Set on every onReceive and read later by MyTask from both its background thread and
     * onPostExecute, so it must be assigned before the task is started.
     */
    Context context;
    DataManager manager;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // A new RemoteViews is sent to each id, and tapping R.id.widget launches SplashScreen;
        // request code 0 with FLAG_IMMUTABLE gives the same PendingIntent for every instance.
        for (int appWidgetId : appWidgetIds) {

            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0,
                    new Intent(context, SplashScreen.class),
                    PendingIntent.FLAG_IMMUTABLE);

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            views.setOnClickPendingIntent(R.id.widget, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // For ACTION_APPWIDGET_UPDATE, AppWidgetProvider.onReceive dispatches to onUpdate, so the
        // tap intent is attached before MyTask is started below.
        super.onReceive(context, intent);
        this.context = context;
        manager = new DataManager(context);
        // Only the update broadcast starts a refresh; other widget broadcasts are handled by the
        // superclass alone.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            new MyTask().execute();


        }


    }


    /**
     * Asks the DAO for the summed "mobile_data" total between start and end and formats it with
     * Formatter.formatFileSize into text such as "1.50 MB". A null Context or a null total,
     * meaning no matching rows, gives "-" instead. The same query runs twice: once for the null
     * test and once for the value.
     */
    public String getMobileDataUsage(long start, long end, Context mContext) {
        String usage;
        if (mContext != null && DatabaseClient.getInstance(mContext).getAppDatabase().usageDao().getTotalusage(start, end, "mobile_data") != null) {
            try {
                usage = Formatter.formatFileSize(mContext, DatabaseClient.getInstance(mContext).getAppDatabase().usageDao().getTotalusage(start, end, "mobile_data"));

            } catch (NullPointerException e) {
                e.printStackTrace();
                usage = "-";
            }
        } else {
            usage = "-";
        }
        return usage;
    }

    /**
     * Same as getMobileDataUsage but sums rows of type "wifi"; it shows "-" when there is no
     * Context or no total.
     */
    public String getWifiDataUsage(long start, long end, Context mContext) {
        String usage;
        if (mContext != null && DatabaseClient.getInstance(mContext).getAppDatabase().usageDao().getTotalusage(start, end, "wifi") != null) {
            try {
                usage = Formatter.formatFileSize(mContext, DatabaseClient.getInstance(mContext).getAppDatabase().usageDao().getTotalusage(start, end, "wifi"));

            } catch (NullPointerException e) {
                e.printStackTrace();
                usage = "-";
            }
        } else {
            usage = "-";
        }
        return usage;
    }

    /**
     * Runs collection and storage in doInBackground, then reads Room again in onPostExecute to
     * draw the widget; the returned list is created empty and never filled.
     */
    class MyTask extends AsyncTask<Integer, Integer, List<NetworkDataUsageRoom>> {
        int totalsize = 0;

        @Override
        protected List<NetworkDataUsageRoom> doInBackground(Integer... args) {
            List<NetworkDataUsageRoom> appitem = new ArrayList<>();
            // A fresh DataManager rather than the field, so every getNetwork call in this run adds
            // to one collector whose DataUsageList() is stored at the end.
            DataManager manager = new DataManager(context);
            try {
                long lst_backup = DatabaseClient.getInstance(context).getAppDatabase().usageDao().getlastdataupdated();
                // A last-update value of 0 sends the task down the first-run path, which collects
                // 20 days: i = 0 is today and i = 19 is nineteen days back.
                if (lst_backup == 0) {
                    for (int i = 0; i <= 19; i++) {
                        long startdate;
                        long enddate;
                        // Today's window runs from local midnight to the current instant. Each
                        // earlier day runs from 00:00:00.000 to 23:59:59.999, so consecutive
                        // windows never overlap.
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
                        try {
                            // A day whose collection throws RemoteException or IOException is
                            // printed and skipped; the loop goes on with the other days.
                            manager.getNetwork(startdate, enddate);
                        } catch (RemoteException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // All collected days go to Room in one addEventList call, made only after the
                    // loop finishes.
                    DatabaseClient.getInstance(context).getAppDatabase().usageDao().addEventList(manager.DataUsageList());

                } else {
                    Calendar lst = Calendar.getInstance();
                    lst.setTimeInMillis(lst_backup);
                    String lst_date = getDate(lst.getTimeInMillis(), "dd/MM/yyyy");
                    Log.e("Last_back_up_date", lst_date);
                    String c_date = getDate(Calendar.getInstance().getTimeInMillis(), "dd/MM/yyyy");
                    Log.e("current_date", c_date);

                    // The last-update instant is reduced to its day string and parsed back, which
                    // gives local midnight of that day; one day is then subtracted to get the day
                    // before it.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",
                            FIXED_LOCALE);
                    Date startDate = null;
                    try {
                        startDate = sdf.parse(lst_date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Calendar end = Calendar.getInstance();
                    end.setTime(startDate);
                    end.add(Calendar.DATE, -1);
                    String yesterday = getDate(end.getTimeInMillis(), "dd/MM/yyyy");
                    Log.e("Yesterday", yesterday);

                    // Rows for the day before the last update and for the last-update day are
                    // removed first, so re-collecting those days below does not store them twice.
                    DatabaseClient.getInstance(context).getAppDatabase().usageDao().delete_data(yesterday);
                    DatabaseClient.getInstance(context).getAppDatabase().usageDao().delete_data(lst_date);

                    // Example: last update on day 10 and today is day 12 gives yesterday = day 9
                    // and n_lastdays = 3. The loop then runs i = 3, 2, 1, 0, collecting days 9,
                    // 10, 11 and 12 from oldest to today.
                    int n_lastdays = nDays_Between_Dates(yesterday, c_date);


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
                        try {
                            manager.getNetwork(startdate, enddate);
                        } catch (RemoteException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                    DatabaseClient.getInstance(context).getAppDatabase().usageDao().addEventList(manager.DataUsageList());

                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();

            }


            return appitem;

        }

        @Override
        protected void onPostExecute(List<NetworkDataUsageRoom> appItems) {
            // Runs on the main thread. start is today's local midnight and end is now, so the
            // widget always shows usage for today so far.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long start = cal.getTimeInMillis();

            Calendar end = Calendar.getInstance();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);

            // Pattern "d" gives the day without a leading zero and "MMM" gives a short English
            // month name, both from FIXED_LOCALE.
            remoteViews.setTextViewText(R.id.current_date, getDate(start, "d"));
            remoteViews.setTextViewText(R.id.current_month, getDate(start, "MMM"));
            remoteViews.setTextViewText(R.id.wifi_usage_tv, getWifiDataUsage(start, end.getTimeInMillis(), context));
            remoteViews.setTextViewText(R.id.mobile_data_usage_tv, getMobileDataUsage(start, end.getTimeInMillis(), context));

            // Using the provider's ComponentName updates every placed instance of this widget at
            // once, not just one id.
            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
        }

    }


    /**
     * Both arguments must be dd/MM/yyyy. The result is the absolute whole-day gap, so argument
     * order does not matter, and text that fails to parse returns 0.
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

            // Rounded to whole days of 86,400,000 ms, so a day that a daylight-saving change makes
            // 23 or 25 hours long still counts as one: 2 days and 23 hours gives 3.
            day = (int) Math.round(differenceInTime / (1000 * 60 * 60 * 24.0));


        } catch (ParseException e) {
            e.printStackTrace();
        }

        return Math.abs(day);
    }

    /**
     * Formats an epoch-millisecond instant in the device's default time zone with the given
     * pattern and FIXED_LOCALE.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, FIXED_LOCALE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
}
