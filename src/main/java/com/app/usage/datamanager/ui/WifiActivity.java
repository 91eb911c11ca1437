/*
 * Shows Wi-Fi data usage read from the app's Room database: a weekly total on a donut ring,
 * today's total, a bar chart with one bar per day, and a per-app list for the selected day.
 * onCreate picks a dark or light layout from the "remote" preferences, fills the weekly and daily
 * totals, builds the chart with showBarChart, then loads today's list through alldata and MyTask,
 * whose result feeds MyAdapter. The selected day lives in current_date as a count of days before
 * today, and a bar's x index is XaxisString.size()-1 minus that count. The previous and next
 * buttons and chart taps move current_date inside a seven-day window kept in visibilityIndex, and
 * stepping past that window recomputes the week heading and scrolls the chart. Alongside this the
 * activity loads a banner ad, asks for notification permission on API 33 and above, schedules a
 * daily worker and clears the cache directory on a back press that leaves the screen.
 */
package com.app.usage.datamanager.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.futured.donut.DonutProgressView;
import app.futured.donut.DonutSection;

import com.app.usage.datamanager.MarkerView.CustomMarkerView;
import com.app.usage.datamanager.R;
import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.room.NetworkDataUsageRoom;
import com.app.usage.datamanager.util.AppUtil;
import com.app.usage.datamanager.util.LocaleHelper;
import com.app.usage.datamanager.worker.NotificationWorkManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.privitro.multivariate_core.MultivariateAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Day offsets and chart positions are tied together throughout: day offset d (0 for today) is
 * drawn at x = XaxisString.size()-1-d, so values, XaxisString and the highlight must stay in step
 * whenever bars are added. MyTask's background step only queries the database; every field here is
 * touched from the main thread.
 */
public class WifiActivity extends BaseActivity {
    /**
     * The six views share one animation, started when the collapsed usage bar appears.
     */
    View view1, view2, view3, view4, view5, view6;
    RelativeLayout prevbtn, nextbtn;
    BarChart barChart;
    TextView datetextview, data_usage, show_mobile_stats, usage_title, usage_week, weekly_wifi_usage, daily_wifi_usage, no_list, blogs, iap;
    LinearLayout adCard, progressView, linearLayout;
    AppBarLayout appBarLayout;
    FloatingActionButton statusBack, settings;
    private DonutProgressView donut_view;
    /**
     * Sum of the positive mDataUsage values of the rows last delivered to the list; MyAdapter
     * divides each row's usage by it to get that row's percentage. It is reset to 0 on every
     * result.
     */
    long usage_sum;
    private MyAdapter mAdapter;
    private RecyclerView mList;
    /**
     * current_date is the selected day as days before today, so 0 is today and 7 is a week ago.
     * globalCurrentDate holds the last day that was accepted, and a chart tap outside the visible
     * week falls back to it.
     */
    int current_date = 0, globalCurrentDate = 0;
    /**
     * usageList gets every stored event in onCreate, and only its size is logged. totalusage holds
     * the per-day Wi-Fi rows behind the chart, one bar per row.
     */
    List<NetworkDataUsageRoom> usageList = new ArrayList<>(), totalusage = null;
    /**
     * Scratch list for getDailyTotalUsage: new zero bars go here first, then the existing bars are
     * appended, and the whole list replaces values before this one is cleared.
     */
    ArrayList<BarEntry> temp_values = new ArrayList<>();
    /**
     * Scratch weekday labels built alongside temp_values; they are reversed, copied into
     * XaxisString and cleared in the same step.
     */
    ArrayList<String> String_values = new ArrayList<>();
    /**
     * Bars on the chart, each bar's x being its index; set as the data set's values in
     * showBarChart and getDailyTotalUsage.
     */
    ArrayList<BarEntry> values = new ArrayList<>();
    /**
     * One weekday label per bar, in the same order as values; its size minus one is the x of
     * today's bar.
     */
    List<String> XaxisString = new ArrayList<>();
    SharedPreferences sharedPreferences;
    /**
     * True while the app bar is fully collapsed; onBackPressed then expands it instead of leaving.
     */
    boolean isCollapsed = false;
    /**
     * week_usage_gb is a usage amount in GiB that sets the collapsed bar's width. prevEntry is the
     * x of the highlighted bar.
     */
    float week_usage_gb = 0, prevEntry = 0;
    /**
     * Registered only on API 33 and above, so it is null on older systems and is launched only
     * there.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Largest day offset of the week now in view; the visible window covers offsets
     * visibilityIndex-6 to visibilityIndex. For example 13 means days 7 to 13 before today. It
     * starts at 6 in showBarChart.
     */
    int visibilityIndex = 0;
    /**
     * The last entry and highlight from a chart tap; lastHighlight stays null until the first tap,
     * which onNothingSelected checks.
     */
    Entry lastEntry = null;
    Highlight lastHighlight = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is replaced below by the dark or light one once the dark_mode preference has
        // been read.
        setContentView(R.layout.activity_wifi);

        // The "remote" preferences supply dark_mode and subscriptionActivityCall here, and
        // dark_mode is read again by the chart and the list adapter for colours and row layouts.
        sharedPreferences = getSharedPreferences("remote", MODE_PRIVATE);

        //Set Dark mode from SharedPreferences
        if (sharedPreferences.getBoolean("dark_mode", false)) {
            setContentView(R.layout.activity_dark_wifi);

            //Enable Status Bar Color Change
            Window window = this.getWindow();
            // setStatusBarColor and setNavigationBarColor take effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so the flag is added first in both branches.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //Set Dark Mode Status Bar Color
            window.setStatusBarColor(getResources().getColor(R.color.dark_status_bar_color));
            window.setNavigationBarColor(getResources().getColor(R.color.dark_status_bar_color));

        } else {
            setContentView(R.layout.activity_wifi);
            //Enable Status Bar Color Change
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //Set Light Mode Status Bar Color
            window.setStatusBarColor(getResources().getColor(R.color.app_background));
            window.setNavigationBarColor(getResources().getColor(R.color.app_background));
        }

        //This is Ads configuration
        AdView mAdView = findViewById(R.id.adView);
        adCard = findViewById(R.id.adCard);
        // The ad card starts hidden and is shown only from onAdLoaded, so a failed or absent ad
        // leaves no empty card on screen.
        adCard.setVisibility(View.GONE);

        // Adding Ads Request
        AdRequest adRequest = new AdRequest.Builder().build();
        // An exception from loadAd is only logged; the screen carries on without an ad.
        try {
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.d("adLoadingError", e.toString());
        }

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Log.d("initializationSetup_AdClicked", "Clicked");
            }

            @Override
            public void onAdClosed() {
                Log.d("initializationSetup_AdClosed", "Closed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.d("initializationSetup_AdFailed", adError.toString());
            }

            @Override
            public void onAdImpression() {
                Log.d("initializationSetup_AdImpression", "Impression");
            }

            @Override
            public void onAdLoaded() {
                Log.d("initializationSetup_AdLoaded", "Loaded");
                adCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                Log.d("initializationSetup_AdOpened", "Opened");
            }
        });

        /*Notification permission check*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setNotificationPermissionLauncher();
            if (!isNotificationPermissionGranted()) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        //Defining Views
        weekly_wifi_usage = findViewById(R.id.weekly_wifi_usage);
        daily_wifi_usage = findViewById(R.id.daily_wifi_usage);
        show_mobile_stats = findViewById(R.id.show_mobile_statistics);
        appBarLayout = findViewById(R.id.appBarLayout);
        barChart = findViewById(R.id.dailychart);
        prevbtn = findViewById(R.id.previousdatebtn);
        nextbtn = findViewById(R.id.nextdatebtn);
        datetextview = findViewById(R.id.datetext);
        data_usage = findViewById(R.id.usage);
        usage_title = findViewById(R.id.usage_title);
        statusBack = findViewById(R.id.statusBack);
        donut_view = findViewById(R.id.donut_view);
        linearLayout = findViewById(R.id.linear);
        progressView = findViewById(R.id.progress_view);
        no_list = findViewById(R.id.no_list);
        usage_week = findViewById(R.id.usage_week);
        settings = findViewById(R.id.settings);
        iap = findViewById(R.id.show_iap);
        blogs = findViewById(R.id.show_blogs);
        view1 = findViewById(R.id.view_1);
        view2 = findViewById(R.id.view_2);
        view3 = findViewById(R.id.view_3);
        view4 = findViewById(R.id.view_4);
        view5 = findViewById(R.id.view_5);
        view6 = findViewById(R.id.view_6);

        //Calling Function to get Weekly and Daily Wifi Usage
        getWeekUsage();
        getDailyUsage();

        //Set Usage Title
        usage_title.setText(getString(R.string.wifi));

        //Calling Function to show Daily Wifi Usage Bar Chart
        showBarChart();

        mList = findViewById(R.id.list);
        mAdapter = new MyAdapter();
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.setAdapter(mAdapter);
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        getPackageManager().queryIntentActivities(mainIntent, 0);

        //next button is disabled as default
        nextbtn.setVisibility(View.GONE);

        //OnClick Function for Settings Button
        settings.setOnClickListener(view -> {
            Intent settingsIntent = new Intent(WifiActivity.this, SettingsActivity.class);
            startActivity(settingsIntent);
        });

        //OnOffset Function for Collapsing Appbar
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is negative while scrolling up; its magnitude equals
                // getTotalScrollRange only when the bar is fully collapsed.
                if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
                    isCollapsed = true;
                    // The bar is skipped for a zero weekly total. The GONE check means the layout
                    // listener is added once per collapse, not on every offset callback while
                    // collapsed.
                    if (week_usage_gb != 0) {
                        if (linearLayout.getVisibility() == View.GONE) {
                            linearLayout.setVisibility(View.VISIBLE);

                            // progressView has no width until it has been laid out, so the width
                            // is read in a global layout listener that removes itself on its first
                            // call and therefore runs once.
                            progressView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    progressView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    //Function to Set Width of linear layout on top
                                    int actual_width = progressView.getWidth();

                                    DisplayMetrics metrics = WifiActivity.this.getResources().getDisplayMetrics();
                                    float scale = metrics.density;
                                    // The weekly GiB figure is divided by density/160. At density
                                    // 2.0 that divisor is 0.0125, so 0.5 GiB gives 40, which the
                                    // rule below raises to 140; 3 GiB at density 3.0 gives 160 and
                                    // is used unchanged.
                                    int pixels = (int) (week_usage_gb /(scale/DisplayMetrics.DENSITY_DEFAULT));

                                    Log.e("DP_CALCULATION", actual_width+"");

                                    // MATCH_PARENT is used when the width would exceed
                                    // progressView. Widths of 1 to 99 get 100 added, so 40 becomes
                                    // 140. Zero and widths of 100 or more are used unchanged.
                                    if (pixels > actual_width) {
                                        linearLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    } else if (pixels > 0 && pixels < 100) {
                                        linearLayout.getLayoutParams().width = 100 + pixels;
                                    } else {
                                        linearLayout.getLayoutParams().width = pixels;
                                    }
                                    // The layout params were changed in place, so a new layout
                                    // pass is requested to apply the width.
                                    linearLayout.requestLayout();
                                    Log.e("DP_CALCULATION", week_usage_gb+" - "+pixels);


                                    // One Animation instance drives all six views so they start
                                    // together.
                                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sequential);
                                    view1.startAnimation(animation);
                                    view2.startAnimation(animation);
                                    view3.startAnimation(animation);
                                    view4.startAnimation(animation);
                                    view5.startAnimation(animation);
                                    view6.startAnimation(animation);

                                }
                            });

                        }
                    }
                } else {
                    // Any offset short of full collapse hides the bar, so the next full collapse
                    // measures and sizes it again.
                    isCollapsed = false;
                    linearLayout.setVisibility(View.GONE);
                }
            }
        });

        //Previous Button Function according to chart
        prevbtn.setOnClickListener(view -> {
            current_date++;
            globalCurrentDate = current_date;

            if (current_date != 0) {
                nextbtn.setVisibility(View.VISIBLE);
            }
            // At the oldest bar there is nothing older to show, so only the next button remains.
            if (current_date == XaxisString.size() - 1) {
                prevbtn.setVisibility(View.GONE);
                nextbtn.setVisibility(View.VISIBLE);
            }

            // Offsets 7, 14, 21 and so on are the newest day of an older week. getDailyTotalUsage
            // sets that week's heading and may add zero bars at the old end, so it runs before
            // main_value is computed from XaxisString.size(). With 14 labels and current_date 7,
            // main_value is 13-14+0.5 = -0.5, which brings x 0 to 6 (days 13 to 7) into view, and
            // visibilityIndex becomes 13.
            if ((current_date) % 7 == 0) {
                linearLayout.setVisibility(View.GONE);
                getDailyTotalUsage(current_date);

                //Move chart to specific CurrentDate
                float goto_date = current_date + 7;
                float main_value = XaxisString.size() - 1 - goto_date + 0.5f;
                barChart.moveViewToX(main_value);
                visibilityIndex = current_date + 6;
            }
            // The list and the right-hand total are reloaded only for a day inside the visible
            // week.
            if (current_date <= visibilityIndex && visibilityIndex - current_date <= 6) {
                alldata(current_date);
                getTotalUsageValue(current_date);
            }
        });

        //NextButton Function according to Chart
        nextbtn.setOnClickListener(view -> {
            current_date--;
            globalCurrentDate = current_date;
            // Having moved toward today, there is an older day to go back to unless this is the
            // oldest bar.
            if (current_date != XaxisString.size() - 1) {
                prevbtn.setVisibility(View.VISIBLE);
            }
            if (current_date == 0) {
                nextbtn.setVisibility(View.GONE);
            }

            // Offsets 6, 13, 20 and so on are the oldest day of a newer week, reached when
            // stepping down from 7, 14, 21. With 14 labels and current_date 6, main_value is
            // 13-6.5 = 6.5, bringing x 7 to 13 (days 6 to 0) into view, and visibilityIndex
            // becomes 6.
            if ((current_date+1) % 7 == 0) {
                linearLayout.setVisibility(View.GONE);
                getDailyTotalUsageInReverse(current_date);

                //Move chart to specific CurrentDate
                float goto_date = current_date + 0.5f;
                float main_value = XaxisString.size() - 1 - goto_date;
                barChart.moveViewToX(main_value);

                visibilityIndex = current_date;
            }

            // Same window check as the previous button.
            if (current_date <= visibilityIndex && visibilityIndex - current_date <= 6) {
                alldata(current_date);
                getTotalUsageValue(current_date);
            }
        });

        //Show Mobile Data Statistics
        show_mobile_stats.setOnClickListener(view -> {
            Intent intent = new Intent(WifiActivity.this, MobileDataActivity.class);
            startActivity(intent);
            // finish() closes this screen, so going back from the mobile data screen does not
            // return here.
            finish();
        });

        //OnClick Function for statusBack Button
        statusBack.setOnClickListener(view -> onBackPressed());

        //OnClick Function for IAP Button
        iap.setOnClickListener(view -> {
            // The "activity" extra with the value "mainPage" is passed to InAppPurchase.
            Intent iapIntent = new Intent(WifiActivity.this, InAppPurchase.class).putExtra("activity", "mainPage");
            startActivity(iapIntent);
        });

        //OnClick Function for Blogs Button
        blogs.setOnClickListener(view -> {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/blog/data-manager/"));

                // resolveActivity returns null when no installed app handles the link, and a toast
                // says so; any exception while handling the intent shows a second message instead.
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(WifiActivity.this, getString(R.string.no_application_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("IntentError", "Exception in handling intent", e);
                Toast.makeText(WifiActivity.this, getString(R.string.no_application_found_error), Toast.LENGTH_LONG).show();
            }
        });

        //Set Visibility of IAP Button
        if (sharedPreferences.getBoolean("subscriptionActivityCall", true)) {
            iap.setVisibility(View.VISIBLE);
        } else {
            iap.setVisibility(View.GONE);
        }

        try {
            // A failed query is logged and usageList stays the empty list it started as.
            usageList = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase()
                    .usageDao()
                    .getAllEvents();
            Log.d("NewHome",String.valueOf(usageList.size()));
        } catch (Exception e) {
            Log.e("Exceptions", "Error: " + e.getMessage());
        }


        //PopUPView Function for BarChart
        CustomMarkerView mv = new CustomMarkerView(this, R.layout.custom_marker_view_layout);
        // The marker draws a popup over the highlighted bar.
        barChart.setMarker(mv);

        //Set Value in Mytask For Today's List
        alldata(current_date);
        getTotalUsageValue(current_date);

        // Runs on every onCreate; the unique work name keeps this from adding a second schedule.
        scheduleNotificationWorker();
    }

    /**
     * Uses enqueueUniquePeriodicWork with KEEP under the name "notificationWorker", so an existing
     * schedule stays as it is and later calls change nothing. NotificationWorkManager runs once
     * every 24 hours, and under LINEAR backoff a retry waits 10 seconds longer for each attempt.
     */
    private void scheduleNotificationWorker() {
        long backOffDelay = 10L;
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(
                NotificationWorkManager.class, 24, TimeUnit.HOURS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, backOffDelay, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("notificationWorker", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
    }

    /**
     * Asks for review info asynchronously and, when that succeeds, launches the in-app review
     * flow, pushing a "Review Triggered" event once the flow completes. A failed request is
     * ignored. The method returns true at once, before either task has finished, so the result
     * says nothing about whether a review was shown.
     */
    public Boolean showRateApp() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(taskFlow -> MultivariateAPI.getInstance().pushEvent("Review Triggered"));
            }
        });
        return true;
    }

    /**
     * Sums Wi-Fi usage for the week being entered when stepping toward today. _dateCount is the
     * oldest day offset of that week, so the days read are _dateCount-6 to _dateCount; 13 gives
     * days 7 to 13. The result goes to the week heading and week_usage_gb.
     */
    private void getDailyTotalUsageInReverse(int _dateCount) {
        int dateCount = _dateCount;
        // dateCount becomes the newest day of the week, where the loop starts.
        dateCount = dateCount - 6;
        int loop_count = 0;
        long total = 0;
        String formatted_date = null;

        // Any exception is logged and leaves the heading and week_usage_gb as they were.
        try {


            // loop_count reaches 8 on the eighth pass, so exactly seven days are read, from
            // dateCount to dateCount+6 days back. The 1000 bound is never reached.
            for (int i = dateCount; i < 1000; i++) {
                Log.e("i_da", i + "");
                if (++loop_count == 8) {
                    break;
                }

                //Condition If last Week
                if (_dateCount==6){
                    getWeekUsage();
                    //If Between Last Week
                } else {
                    Calendar cal_graphstart = Calendar.getInstance();
                    cal_graphstart.add(Calendar.DATE, -i);
                    cal_graphstart.set(Calendar.HOUR_OF_DAY, 0);
                    cal_graphstart.set(Calendar.MINUTE, 0);
                    cal_graphstart.set(Calendar.SECOND, 0);
                    cal_graphstart.set(Calendar.MILLISECOND, 0);

                    Calendar cal_graphstart_end = Calendar.getInstance();
                    cal_graphstart_end.add(Calendar.DATE, -i);
                    cal_graphstart_end.set(Calendar.HOUR_OF_DAY, 23);
                    cal_graphstart_end.set(Calendar.MINUTE, 59);
                    cal_graphstart_end.set(Calendar.SECOND, 59);
                    cal_graphstart_end.set(Calendar.MILLISECOND, 999);
                    // A null sum means no rows for that day: the day adds nothing and
                    // formatted_date does not move to it.
                    if (DatabaseClient
                            .getInstance(getApplicationContext())
                            .getAppDatabase()
                            .usageDao().getTotalusage(cal_graphstart.getTimeInMillis(),
                                    cal_graphstart_end.getTimeInMillis(),"wifi") != null) {

                        long usage = DatabaseClient
                                .getInstance(getApplicationContext())
                                .getAppDatabase()
                                .usageDao().getTotalusage(cal_graphstart.getTimeInMillis(),
                                        cal_graphstart_end.getTimeInMillis(),"wifi");

                        total += usage;

                        // week_end is the newest day of the week; the label runs from the last day
                        // read with usage, the oldest such day, to this one.
                        Calendar week_end = Calendar.getInstance();
                        week_end.add(Calendar.DATE, -dateCount);

                        formatted_date = LocaleHelper.formatDateCustom(this,cal_graphstart.getTimeInMillis(), "EEE, MMM d") + " - " + LocaleHelper.formatDateCustom(this,week_end.getTimeInMillis(), "EEE, MMM d");

                    }
                }
            }
            if (total != 0) {
                String data_usage = Formatter.formatFileSize(WifiActivity.this, total);

                // 13 is the week just before the current one (days 7 to 13), which gets the last
                // week wording instead of dates.
                if(_dateCount==13) {
                    usage_week.setText(getString(R.string.last_week, data_usage));
                } else {
                    usage_week.setText(getString(R.string.usage_with_date, data_usage, formatted_date));
                }

                //Calculation for Progress View (bytes to gb) (decimal)
                week_usage_gb = (float) (total / (1024.0 * 1024.0 * 1024.0));
            } else if (_dateCount != 6) {
                // With no usage in the week, the heading says so; the current week's comes from
                // getWeekUsage above.
                usage_week.setText(R.string.no_usage);
                week_usage_gb = 0;
            }

        } catch (Exception e) {
            Log.e("Exceptions", "Error: " + e.getMessage());
        }
    }

    /**
     * Sums Wi-Fi usage for the older week being entered from the previous button and, when that
     * week reaches past the oldest bar, grows the chart with zero bars. _dateCount is the newest
     * day offset of the week, so days _dateCount to _dateCount+6 are read; 7 gives days 7 to 13.
     */
    private void getDailyTotalUsage(int _dateCount) {
        int dateCount = _dateCount;
        int bar_index = 0, loop_count = 0;
        long total = 0;
        String formatted_date = null;

        try {


            // The first two branches read day i the same way; the split is by whether i is before
            // or at the oldest bar's offset XaxisString.size()-1, and days beyond it take the
            // third branch. With 10 labels and dateCount 7, i = 7 and 8 take the first branch, 9
            // the second, and 10 to 13 the third, adding four zero bars.
            for (int i = dateCount; i < 1000; i++) {
                Log.e("Formatted_date", i+"");
                if (++loop_count == 8) {
                    break;
                }
                //Condition If Below Last Week
                if (i<XaxisString.size()-1) {
                    Calendar cal_graphstart = Calendar.getInstance();
                    cal_graphstart.add(Calendar.DATE, -i);
                    cal_graphstart.set(Calendar.HOUR_OF_DAY, 0);
                    cal_graphstart.set(Calendar.MINUTE, 0);
                    cal_graphstart.set(Calendar.SECOND, 0);
                    cal_graphstart.set(Calendar.MILLISECOND, 0);

                    Calendar cal_graphstart_end = Calendar.getInstance();
                    cal_graphstart_end.add(Calendar.DATE, -i);
                    cal_graphstart_end.set(Calendar.HOUR_OF_DAY, 23);
                    cal_graphstart_end.set(Calendar.MINUTE, 59);
                    cal_graphstart_end.set(Calendar.SECOND, 59);
                    cal_graphstart_end.set(Calendar.MILLISECOND, 999);
                    // A null sum adds nothing, but formatted_date still moves to day i, so after
                    // the loop it spans the whole week.
                    if (DatabaseClient
                            .getInstance(getApplicationContext())
                            .getAppDatabase()
                            .usageDao().getTotalusage(cal_graphstart.getTimeInMillis(),
                                    cal_graphstart_end.getTimeInMillis(),"wifi") != null) {

                        long usage = DatabaseClient
                                .getInstance(getApplicationContext())
                                .getAppDatabase()
                                .usageDao().getTotalusage(cal_graphstart.getTimeInMillis(),
                                        cal_graphstart_end.getTimeInMillis(),"wifi");

                        total += usage;
                    }

                    Calendar week_end = Calendar.getInstance();
                    week_end.add(Calendar.DATE, -dateCount);

                    formatted_date = LocaleHelper.formatDateCustom(this,cal_graphstart.getTimeInMillis(), "EEE, MMM d") + " - " + LocaleHelper.formatDateCustom(this,week_end.getTimeInMillis(), "EEE, MMM d");


                } else if (i<=XaxisString.size()-1) {
                    Calendar cal_graphstart = Calendar.getInstance();
                    cal_graphstart.add(Calendar.DATE, -i);
                    cal_graphstart.set(Calendar.HOUR_OF_DAY, 0);
                    cal_graphstart.set(Calendar.MINUTE, 0);
                    cal_graphstart.set(Calendar.SECOND, 0);
                    cal_graphstart.set(Calendar.MILLISECOND, 0);

                    Calendar cal_graphstart_end = Calendar.getInstance();
                    cal_graphstart_end.add(Calendar.DATE, -i);
                    cal_graphstart_end.set(Calendar.HOUR_OF_DAY, 23);
                    cal_graphstart_end.set(Calendar.MINUTE, 59);
                    cal_graphstart_end.set(Calendar.SECOND, 59);
                    cal_graphstart_end.set(Calendar.MILLISECOND, 999);

                    if (DatabaseClient
                            .getInstance(getApplicationContext())
                            .getAppDatabase()
                            .usageDao().getTotalusage(cal_graphstart.getTimeInMillis(),
                                    cal_graphstart_end.getTimeInMillis(),"wifi") != null) {

                        long usage = DatabaseClient
                                .getInstance(getApplicationContext())
                                .getAppDatabase()
                                .usageDao().getTotalusage(cal_graphstart.getTimeInMillis(),
                                        cal_graphstart_end.getTimeInMillis(),"wifi");

                        total += usage;
                    }

                    Calendar week_end = Calendar.getInstance();
                    week_end.add(Calendar.DATE, -dateCount);

                    formatted_date = LocaleHelper.formatDateCustom(this,cal_graphstart.getTimeInMillis(), "EEE, MMM d") + " - " + LocaleHelper.formatDateCustom(this,week_end.getTimeInMillis(), "EEE, MMM d");


                } else {
                    Log.e("bar_index",""+bar_index);
                    // The placeholder has height 0 and x equal to bar_index, counting from 0; its
                    // label is the weekday bar_index days back, and the labels are reversed below
                    // so the oldest day ends up first.
                    temp_values.add(new BarEntry(bar_index, 0));

                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -bar_index);

                    String_values.add(LocaleHelper.formatDateCustom(this,calendar.getTimeInMillis(), "EEEEE"));
                    bar_index++;

                    Calendar week_end = Calendar.getInstance();
                    // Here week_end is the oldest day (i) and week_start the newest, giving the
                    // same oldest-to-newest label as the other branches.
                    week_end.add(Calendar.DATE, -i);

                    Calendar week_start = Calendar.getInstance();
                    week_start.add(Calendar.DATE, -dateCount);

                    formatted_date = LocaleHelper.formatDateCustom(this,week_end.getTimeInMillis(), "EEE, MMM d") + " - " + LocaleHelper.formatDateCustom(this,week_start.getTimeInMillis(), "EEE, MMM d");
                }
            }

            // temp_values is non-empty only when the third branch added placeholders, and the
            // chart must already hold a data set to reuse.
            if (temp_values.size() > 0 && barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
                //append the existing entries after the new ones
                for (BarEntry bar : values) {
                    temp_values.add(new BarEntry(bar_index, bar.getY()));

                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -bar_index);

                    String_values.add(LocaleHelper.formatDateCustom(this,calendar.getTimeInMillis(), "EEEEE"));
                    bar_index++;
                }

                //Collections.reverse is a method which is used to reverse the elements of the specified list.
                Collections.reverse(String_values);

                // values and XaxisString are emptied and refilled in place, and the scratch lists
                // are cleared so the next growth starts empty.
                values.clear();
                values.addAll(temp_values);
                temp_values.clear();

                XaxisString.clear();
                XaxisString.addAll(String_values);
                String_values.clear();

                // Runs after XaxisString is replaced so the highlight x comes from the new size;
                // with 14 labels and dateCount 7 it highlights x 6.
                getTotalUsageValue(dateCount);

                // Zero bars were added on the older side, so there is an older day to step to.
                prevbtn.setVisibility(View.VISIBLE);

                Log.e("date_count",XaxisString.size()-1+"");

                // The first data set is reused so its gradient and highlight settings carry over,
                // then wrapped in a new BarData for the chart.
                BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
                set1.setValues(values);
                barChart.getData().notifyDataChanged();

                barChart.notifyDataSetChanged();

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);
                BarData data = new BarData(dataSets);
                barChart.setData(data);
                // At most seven bars, one week, are in view at a time.
                barChart.setVisibleXRange(0, 7);
                barChart.setFitBars(false);
                data.setBarWidth(0.4F);

                List<IBarDataSet> dataSetList = barChart.getData().getDataSets();

                for (IDataSet iDataSet : dataSetList) {
                    iDataSet.setDrawValues(false);
                }

                //XAxis label formatter
                XAxis xAxis = barChart.getXAxis();
                // gridlines and labels on the x-values
                xAxis.setGranularity(1f);

                xAxis.setTextSize(12f);
                xAxis.setGranularityEnabled(true);
                if (sharedPreferences.getBoolean("dark_mode", false)) {
                    xAxis.setTextColor(getResources().getColor(R.color.dark_bar_text_color));
                } else {
                    xAxis.setTextColor(getResources().getColor(R.color.bartextcolor));
                }


                // A new formatter is built from the refilled labels so the axis matches the grown
                // set of bars.
                xAxis.setValueFormatter(new IndexAxisValueFormatter(XaxisString));
                barChart.invalidate();

            }

            if (total != 0) {
                String data_usage = Formatter.formatFileSize(WifiActivity.this, total);

                // 7 is the week just before the current one (days 7 to 13), shown with the last
                // week wording.
                if(_dateCount==7) {
                    usage_week.setText(getString(R.string.last_week, data_usage));
                } else {
                    usage_week.setText(getString(R.string.usage_with_date, data_usage, formatted_date));
                }

                //Calculation for Progress View (bytes to gb) (decimal)
                week_usage_gb = (float) (total / (1024.0 * 1024.0 * 1024.0));
            } else {
                // A zero week also zeroes week_usage_gb, so no collapsed bar is shown for it.
                usage_week.setText(R.string.no_usage);
                week_usage_gb = 0;
            }

        } catch (Exception e) {
            Log.e("Exceptions", "Error: " + e.getMessage());
        }
    }

    /*Method for loading the app list and date label of the given day*/
    void alldata(int daycount) {
        // Covers the whole local day daycount days back, from 00:00:00.000 to 23:59:59.999; 0 is
        // today.
        Calendar cal_graphstart = Calendar.getInstance();
        cal_graphstart.add(Calendar.DATE, -daycount);
        cal_graphstart.set(Calendar.HOUR_OF_DAY, 0);
        cal_graphstart.set(Calendar.MINUTE, 0);
        cal_graphstart.set(Calendar.SECOND, 0);
        cal_graphstart.set(Calendar.MILLISECOND, 0);

        Calendar cal_end = Calendar.getInstance();
        cal_end.add(Calendar.DATE, -daycount);
        cal_end.set(Calendar.HOUR_OF_DAY, 23);
        cal_end.set(Calendar.MINUTE, 59);
        cal_end.set(Calendar.SECOND, 59);
        cal_end.set(Calendar.MILLISECOND, 999);

        // The query runs in MyTask off the main thread. AsyncTask.execute runs tasks one after
        // another, so with quick steps the results arrive in the order the days were chosen.
        new MyTask().execute(cal_graphstart.getTimeInMillis(), cal_end.getTimeInMillis());

        // The date label updates at once, before the list result arrives.
        datetextview.setText(LocaleHelper.formatDateCustom(this,cal_graphstart.getTimeInMillis(),"EEE, MMM d"));


    }

    /*Method for showing Bar chart with default values*/
    private void showBarChart() {
        // The first visible week is today and the six days before it (offsets 0 to 6).
        visibilityIndex = 6;
        try {
            //clear barChart data before updating
            barChart.clear();

            //disable description of the barChart
            barChart.getDescription().setEnabled(false);

            //setting style to X axis
            barChart.getXAxis().setDrawGridLines(false);

            // scaling can now only be done on x- and y-axis separately
            barChart.setPinchZoom(false);

            // draw shadows for each bar that show the maximum value
            barChart.setDrawBarShadow(false);

            barChart.setDrawGridBackground(false);

            barChart.getXAxis().setDrawGridLines(false);

            barChart.getAxisLeft().setDrawGridLines(false);
            barChart.getAxisRight().setDrawGridLines(true);

            barChart.getAxisRight().setEnabled(true);
            barChart.getAxisLeft().setEnabled(false);

            barChart.getXAxis().setDrawGridLines(false);

            barChart.getAxisRight().setDrawAxisLine(false);

            //Animate UpDown
            barChart.animateY(500);

            /*Min Max Left Right Axis*/
            barChart.getAxisRight().setAxisMinimum(0);
            barChart.getAxisLeft().setAxisMinimum(0);

            barChart.getLegend().setEnabled(false);   // Hide the legend

            barChart.getAxisRight().setDrawLabels(true);
            barChart.getAxisLeft().setDrawLabels(false);
            barChart.setTouchEnabled(true);
            barChart.setDoubleTapToZoomEnabled(false);

            barChart.getXAxis().setEnabled(true);
            barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            // refresh
            barChart.invalidate();

            // This second block overrides parts of the first: the right axis also stops drawing
            // labels and grid lines, so neither Y axis shows values, and with scaling and X
            // dragging turned off the chart moves only through the moveViewToX calls in this
            // class.
            barChart.setMaxVisibleValueCount(4);
            barChart.setTouchEnabled(true);
            barChart.setClickable(false);
            barChart.setDrawBorders(false);
            barChart.setDrawGridBackground(false);
            barChart.getDescription().setEnabled(false);
            barChart.getLegend().setEnabled(false);
            barChart.getAxisLeft().setDrawGridLines(false);
            barChart.getAxisLeft().setDrawLabels(false);
            barChart.getAxisLeft().setDrawAxisLine(false);
            barChart.getXAxis().setDrawGridLines(false);
            barChart.getXAxis().setDrawLabels(true); // show labels for x-values
            barChart.getXAxis().setDrawAxisLine(false);

            barChart.getAxisRight().setDrawGridLines(false);
            barChart.getAxisRight().setDrawLabels(false);
            barChart.getAxisRight().setDrawAxisLine(false);
            barChart.setPinchZoom(false);
            barChart.setDoubleTapToZoomEnabled(false);
            barChart.setScaleEnabled(false);

            barChart.setDragXEnabled(false);

            // A failed query lands in the catch below and leaves the chart without data.
            totalusage = DatabaseClient
                    .getInstance(getApplicationContext())
                    .getAppDatabase()
                    .usageDao().getDailyUsageForChart("wifi");

            for (NetworkDataUsageRoom graphlist : totalusage) {
                // x is the row's position in totalusage, so rows are drawn in query order with the
                // last row at the highest x, the slot the offset mapping gives to today. The EEEEE
                // pattern asks for the narrow weekday form.
                values.add(new BarEntry(totalusage.indexOf(graphlist), graphlist.mDataUsage));
                XaxisString.add(LocaleHelper.formatDateCustom(this,graphlist.mStartTime,"EEEEE"));

            }

            //updating Bar data
            if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
                BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
                set1.setValues(values);
                barChart.getData().notifyDataChanged();
                barChart.notifyDataSetChanged();
            } else {
                BarDataSet set1;

                set1 = new BarDataSet(values, "Data Set");
                // The bars get a gradient between two resource colours; the highlighted bar uses
                // light_white.
                set1.setGradientColor(ContextCompat.getColor(getApplicationContext(),R.color.barstartcolor), ContextCompat.getColor(getApplicationContext(),R.color.barendcolor));
                set1.setDrawValues(true);

                set1.setHighLightColor(ContextCompat.getColor(getApplicationContext(), R.color.light_white));
                set1.setHighlightEnabled(true);
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);
                BarData data = new BarData(dataSets);
                barChart.setData(data);
                // Shows at most seven bars and scrolls toward the last one, today's.
                barChart.setVisibleXRange(0, 7);
                barChart.moveViewToX(XaxisString.size()-1);
                barChart.setFitBars(false);
                data.setBarWidth(0.4F);

                //XAxis label formatter
                XAxis xAxis = barChart.getXAxis();
                // gridlines and labels on the x-values
                xAxis.setGranularity(1f);

                xAxis.setTextSize(12f);
                xAxis.setGranularityEnabled(true);
                if (sharedPreferences.getBoolean("dark_mode", false)) {
                    xAxis.setTextColor(getResources().getColor(R.color.dark_bar_text_color));
                } else {
                    xAxis.setTextColor(getResources().getColor(R.color.bartextcolor));
                }


                xAxis.setValueFormatter(new IndexAxisValueFormatter(XaxisString));
                List<IBarDataSet> dataSetList = barChart.getData().getDataSets();

                for (IDataSet iDataSet : dataSetList) {
                    // set1 was created with values on, so this toggle turns the bar values off.
                    iDataSet.setDrawValues(!iDataSet.isDrawValuesEnabled());
                }

                /*Get Last Entry and Its Value*/

                getTotalUsageValue(XaxisString.size()-1);

                // Keeps the selection inside the visible week: a tap within it selects that day,
                // and a tap outside it puts the highlight back on the previous bar.
                barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry e, Highlight h) {

                        lastEntry = e;
                        lastHighlight = h;

                        // Turns the bar's x back into a day offset: with 14 labels, x 13 is 0
                        // (today) and x 6 is 7.
                        current_date = (XaxisString.size() -1) - (int) e.getX();


                        if ( current_date <= visibilityIndex && visibilityIndex - current_date <= 6) {
                            // The text uses the bar's own height as the byte total instead of a
                            // new query.
                            data_usage.setText(Formatter.formatFileSize(WifiActivity.this,(long) e.getY()));

                            alldata(current_date);

                            // These checks set the buttons for the new day: the next button is
                            // hidden only on today and the previous button only on the oldest bar.
                            if (current_date != 0) {
                                nextbtn.setVisibility(View.VISIBLE);
                            }
                            if (current_date == XaxisString.size() - 1) {
                                prevbtn.setVisibility(View.GONE);
                                nextbtn.setVisibility(View.VISIBLE);
                            }

                            if(current_date != XaxisString.size() - 1) {
                                prevbtn.setVisibility(View.VISIBLE);
                            }

                            if(current_date == 0) {
                                nextbtn.setVisibility(View.GONE);
                            }

                            // Stored so a later tap outside the window, or a deselect, can restore
                            // this bar.
                            prevEntry = lastEntry.getX();

                            globalCurrentDate = current_date;

                        } else {

                            // A gap over 6 means the tapped day is newer than the window,
                            // otherwise it is older. In every branch current_date ends equal to
                            // globalCurrentDate, the last accepted day.
                            if (visibilityIndex - current_date > 6) {

                                if (globalCurrentDate == current_date + 1) {
                                    current_date++;
                                } else {
                                    current_date = globalCurrentDate;
                                }
                            } else {
                                if (globalCurrentDate == current_date - 1) {
                                    current_date--;

                                } else {
                                    current_date = globalCurrentDate;
                                }
                            }

                            Highlight highlight = new Highlight(prevEntry, 0, 0);
                            // false keeps highlightValue from calling this listener again.
                            barChart.highlightValue(highlight, false);
                        }

                    }

                    @Override
                    public void onNothingSelected() {
                        // Tapping the highlighted bar clears the selection, so it is restored here
                        // and a bar always stays highlighted. lastHighlight is null until the first
                        // tap.
                        if (lastHighlight != null) {
                            Highlight highlight = new Highlight(prevEntry, 0, 0);
                            barChart.highlightValue(highlight, false);
                        }
                    }
                });

                barChart.invalidate();
            }

        } catch (Exception e) {
            Log.e("Exceptions", "Error: " + e.getMessage());
        }

    }

    /*Method for Getting Total usage and setting down on the right side while clicking on bar chart*/
    private void getTotalUsageValue(int _dateCount) {

        try {
            Log.e("X_value",_dateCount+"");
            // Reads the Wi-Fi total for the day _dateCount days back, writes it to data_usage and
            // highlights that day's bar at x = XaxisString.size()-1-_dateCount; with 14 labels, 7
            // highlights x 6.
            Calendar cal_graphstart = Calendar.getInstance();
            cal_graphstart.add(Calendar.DATE, -_dateCount);
            cal_graphstart.set(Calendar.HOUR_OF_DAY, 0);
            cal_graphstart.set(Calendar.MINUTE, 0);
            cal_graphstart.set(Calendar.SECOND, 0);
            cal_graphstart.set(Calendar.MILLISECOND, 0);
            long fromDateL = cal_graphstart.getTimeInMillis();

            Calendar cal_graphstart_end = Calendar.getInstance();
            cal_graphstart_end.add(Calendar.DATE, -_dateCount);
            cal_graphstart_end.set(Calendar.HOUR_OF_DAY, 23);
            cal_graphstart_end.set(Calendar.MINUTE, 59);
            cal_graphstart_end.set(Calendar.SECOND, 59);
            cal_graphstart_end.set(Calendar.MILLISECOND, 999);
            long toDateL = cal_graphstart_end.getTimeInMillis();

            if (DatabaseClient
                    .getInstance(getApplicationContext())
                    .getAppDatabase()
                    .usageDao().getTotalusage(fromDateL,
                            toDateL,"wifi")!=null) {

                long total = DatabaseClient
                        .getInstance(getApplicationContext())
                        .getAppDatabase()
                        .usageDao().getTotalusage(fromDateL,
                                toDateL,"wifi");

                data_usage.setText(Formatter.formatFileSize(WifiActivity.this,total));

                Highlight highlight = new Highlight((XaxisString.size() -1) - _dateCount, 0, 0);
                barChart.highlightValue(highlight, false);
            } else {
                // With no rows for that day the text says so, but the bar is still highlighted.
                data_usage.setText(getText(R.string.no_usage));
                Highlight highlight = new Highlight((XaxisString.size() -1) - _dateCount, 0, 0);
                barChart.highlightValue(highlight, false);
            }

            // prevEntry follows the highlight so onNothingSelected and out-of-window taps return
            // to this bar.
            prevEntry = (XaxisString.size()-1) -  _dateCount;

        } catch (Exception e) {
            // On an exception the text shows no usage, while the highlight and prevEntry keep
            // their earlier values.
            Log.e("Exceptions", "Error: " + e.getMessage());
            String usage = getString(R.string.no_usage);
            data_usage.setText(usage);
        }
    }

    /**
     * Sums Wi-Fi usage from midnight six days ago until now, seven calendar days counting today,
     * and shows it on the weekly label, the week heading and the donut ring; a non-zero total also
     * sets week_usage_gb for the collapsed bar.
     */
    private void getWeekUsage() {
        try {

            Calendar cal_graphstart = Calendar.getInstance();
            cal_graphstart.add(Calendar.DATE, -6);
            cal_graphstart.set(Calendar.HOUR_OF_DAY, 0);
            cal_graphstart.set(Calendar.MINUTE, 0);
            cal_graphstart.set(Calendar.SECOND, 0);
            cal_graphstart.set(Calendar.MILLISECOND, 0);

            // The end is the current moment, not the end of today.
            Calendar cal_graphstart_end = Calendar.getInstance();

            if (DatabaseClient
                    .getInstance(getApplicationContext())
                    .getAppDatabase()
                    .usageDao().getTotalusage(cal_graphstart.getTimeInMillis(),
                            cal_graphstart_end.getTimeInMillis(), "wifi") != null) {

                long total = DatabaseClient
                        .getInstance(getApplicationContext())
                        .getAppDatabase()
                        .usageDao().getTotalusage(cal_graphstart.getTimeInMillis(),
                                cal_graphstart_end.getTimeInMillis(), "wifi");

                Log.e("weekly_wifi_usage", Formatter.formatFileSize(this, total));

                //Calculation for Progress View (bytes to gb) (decimal)
                float totalUsageInGb = (float) (total / (1024.0 * 1024.0 * 1024.0));

                /*Setting value on weekly donutview*/
                if (totalUsageInGb != 0) {
                    // The ring is split into six equal sections; 3 GiB gives 0.5 each.
                    float eachDonutValue = (totalUsageInGb / 6);

                    List<DonutSection> donutSectionList = new ArrayList<>();

                    int nextGradientColor1 = Color.parseColor("#4989FF");
                    DonutSection donutSection1 = new DonutSection("gradient_1", nextGradientColor1, eachDonutValue);
                    donutSectionList.add(donutSection1);

                    int nextGradientColor2 = Color.parseColor("#496AFF");
                    DonutSection donutSection2 = new DonutSection("gradient_2", nextGradientColor2, eachDonutValue);
                    donutSectionList.add(donutSection2);

                    int nextGradientColor3 = Color.parseColor("#6449FF");
                    DonutSection donutSection3 = new DonutSection("gradient_3", nextGradientColor3, eachDonutValue);
                    donutSectionList.add(donutSection3);

                    int nextGradientColor4 = Color.parseColor("#A149FF");
                    DonutSection donutSection4 = new DonutSection("gradient_4", nextGradientColor4, eachDonutValue);
                    donutSectionList.add(donutSection4);

                    int nextGradientColor5 = Color.parseColor("#DE49FF");
                    DonutSection donutSection5 = new DonutSection("gradient_5", nextGradientColor5, eachDonutValue);
                    donutSectionList.add(donutSection5);

                    int nextGradientColor6 = Color.parseColor("#FF49E4");
                    DonutSection donutSection6 = new DonutSection("gradient_6", nextGradientColor6, eachDonutValue);
                    donutSectionList.add(donutSection6);

                    // The cap is 2.5 above the total, so the sections never fill the ring: 3 GiB
                    // against a cap of 5.5 fills about 55%.
                    donut_view.setCap(totalUsageInGb + 2.5f);
                    donut_view.submitData(donutSectionList);

                    //Calculation for Progress View (bytes to gb) (decimal)
                    week_usage_gb = totalUsageInGb;
                } else {
                    // A zero total clears the ring and leaves week_usage_gb unchanged.
                    donut_view.clear();
                }

                weekly_wifi_usage.setText(Formatter.formatFileSize(this,total));

                // The heading uses the this_week string with the same formatted total.
                String week_total = Formatter.formatFileSize(this,total);
                usage_week.setText(getString(R.string.this_week, week_total));

            } else {
                // A null sum means no rows in the period, and both labels show no usage.
                weekly_wifi_usage.setText(getText(R.string.no_usage));
                usage_week.setText(getText(R.string.no_usage));
            }

        } catch (Exception e) {
            // The same texts are shown on an exception; the donut and week_usage_gb stay as they
            // were.
            weekly_wifi_usage.setText(R.string.no_usage);
            usage_week.setText(R.string.no_usage);
            Log.e("Exceptions", "Error: " + e.getMessage());
        }

    }

    /*Method for setting Today's usage on Dashboard General Info*/
    private void getDailyUsage() {

        try {

            // Today from 00:00:00.000 to 23:59:59.999; adding 0 days leaves the date unchanged. A
            // null sum shows no usage.
            Calendar cal_graphstartd = Calendar.getInstance();
            cal_graphstartd.add(Calendar.DATE, 0);
            cal_graphstartd.set(Calendar.HOUR_OF_DAY, 0);
            cal_graphstartd.set(Calendar.MINUTE, 0);
            cal_graphstartd.set(Calendar.SECOND, 0);
            cal_graphstartd.set(Calendar.MILLISECOND, 0);

            Calendar cal_graphstart_endd = Calendar.getInstance();
            cal_graphstart_endd.add(Calendar.DATE, 0);
            cal_graphstart_endd.set(Calendar.HOUR_OF_DAY, 23);
            cal_graphstart_endd.set(Calendar.MINUTE, 59);
            cal_graphstart_endd.set(Calendar.SECOND, 59);
            cal_graphstart_endd.set(Calendar.MILLISECOND, 999);

            if (DatabaseClient
                    .getInstance(getApplicationContext())
                    .getAppDatabase()
                    .usageDao().getTotalusage(cal_graphstartd.getTimeInMillis(),
                            cal_graphstart_endd.getTimeInMillis(), "wifi") != null) {

                long total = DatabaseClient
                        .getInstance(getApplicationContext())
                        .getAppDatabase()
                        .usageDao().getTotalusage(cal_graphstartd.getTimeInMillis(),
                                cal_graphstart_endd.getTimeInMillis(), "wifi");

                daily_wifi_usage.setText(Formatter.formatFileSize(this,total));
            } else {
                daily_wifi_usage.setText(getText(R.string.no_usage));
            }

        } catch (Exception e) {
            daily_wifi_usage.setText(getString(R.string.no_usage));
            Log.e("Exceptions", "Error: " + e.getMessage());
        }
    }

    /*Task for Getting App Wise Usage and setting up on list*/
    class MyTask extends AsyncTask<Long, Integer, List<NetworkDataUsageRoom>> {

        /*Background Task Initiate*/
        @Override
        protected void onPreExecute() {
        }

        /*Fetching List from Database*/
        @Override
        protected List<NetworkDataUsageRoom> doInBackground(Long... params) {
            // On a failed query this empty list is returned, and onPostExecute then shows the
            // empty message.
            List<NetworkDataUsageRoom> list = new ArrayList<>();

            try {
                list = DatabaseClient
                        .getInstance(getApplicationContext())
                        .getAppDatabase()
                        .usageDao()
                        .getTotalUsageList(params[0], params[1], "wifi");

            } catch (Exception e) {
                Log.e("MyTask", "Database fetch failed: " + e.getMessage());
            }
            return list;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(List<NetworkDataUsageRoom> result) {
            try {

                usage_sum = 0;

                // A null or empty result, or one whose first row has zero usage, shows the empty
                // message; only the first row is checked for that.
                if (result != null && !result.isEmpty()) {
                    NetworkDataUsageRoom info = result.get(0);
                    if (info.mDataUsage == 0) {
                        no_list.setVisibility(View.VISIBLE);
                        mList.setVisibility(View.GONE);
                    } else {
                        for (NetworkDataUsageRoom networkDataUsage : result) {
                            // Only positive usage counts toward the total, so rows with zero or
                            // negative values do not reduce it.
                            if (networkDataUsage.mDataUsage > 0) {
                                usage_sum += networkDataUsage.mDataUsage;
                            }
                        }
                        no_list.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                        // Called after usage_sum is summed so rebinding uses the new total.
                        mAdapter.updateData(result);
                    }
                } else {
                    no_list.setVisibility(View.VISIBLE);
                    mList.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A failure while updating falls back to the empty message.
                Log.e("MyTask", "Error updating UI: " + e.getMessage());
                no_list.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
            }
        }



    }

    /**
     * A collapsed app bar is expanded first and the press goes no further; otherwise the cache
     * directory is cleared and the activity leaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (appBarLayout != null && isCollapsed) {
            appBarLayout.setExpanded(true, true);
        } else {
            //Delete Cache File if need to delete
            try {
                // The cache directory is cleared on the way out. A failed delete does not keep the
                // activity open.
                deleteDir(this.getApplicationContext().getCacheDir());
            } catch (Exception e) {
                Log.e("FileException", e.toString());
            }
            super.onBackPressed();
        }
    }

    /**
     * Deletes a file, or a directory depth-first with its contents before itself, and returns
     * false for null or a path that is neither. The first failed child delete stops the walk and
     * returns false, leaving the rest in place. When list() returns null, requireNonNull throws
     * NullPointerException, which the caller in onBackPressed catches.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < Objects.requireNonNull(children).length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Binds one row per app: the name or an unknown label, the formatted usage, a bar showing that
     * app's share of usage_sum, a colour by row position and the app icon.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        /**
         * The same six colours repeat in order, so row i gets colorArray[i]; rows at or past the
         * array's length are not tinted by onBindViewHolder.
         */
        int[] colorArray = {Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF"),Color.parseColor("#FF49E4"), Color.parseColor("#DE49FF"), Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"), Color.parseColor("#496AFF"), Color.parseColor("#4989FF")};

        private List<NetworkDataUsageRoom> mData = new ArrayList<>();

        /**
         * Keeps the given list itself rather than a copy, and rebinds every row.
         */
        void updateData(List<NetworkDataUsageRoom> data) {
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * Returns null for a position past the end of the list.
         */
        NetworkDataUsageRoom getItemInfoByPosition(int position) {
            if (mData.size() > position) {
                return mData.get(position);
            }
            return null;
        }

        // inflates the row layout from xml when needed
        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The row layout follows the dark_mode preference, like the screen layout.
            if (sharedPreferences.getBoolean("dark_mode", false)) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_item_list, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
            }
            return new MyViewHolder(view);
        }

        // binds the usage information to the views in each row
        @Override
        public void onBindViewHolder(final MyAdapter.MyViewHolder holder, int position) {
            // position comes from RecyclerView and is below getItemCount, so a row is found.
            final NetworkDataUsageRoom networkDataUsageInfo = getItemInfoByPosition(position);

            if (networkDataUsageInfo.mAppName != null) {
                holder.mName.setText(networkDataUsageInfo.mAppName);
            } else {
                holder.mName.setText(R.string.unknown);
            }
            holder.mUsage.setText(Formatter.formatFileSize(WifiActivity.this, networkDataUsageInfo.mDataUsage));

            // Same effect as indexing colorArray by the adapter position when that position is in
            // range.
            for (int i = 0; i < colorArray.length; i++) {
                if (holder.getAdapterPosition() == i) {
                    holder.mProgress.setProgressTintList(ColorStateList.valueOf(colorArray[i]));
                }
            }

            try {
                // Multiplying by 100 before dividing gives a whole percentage. A usage_sum of
                // 0 throws ArithmeticException, which is caught and leaves the bar as it was.
                holder.mProgress.setProgress((int) (networkDataUsageInfo.mDataUsage * 100L / usage_sum));
            } catch (ArithmeticException e) {
                Log.e("ArithmeticException", e.toString());
            }
            // Glide loads the package's icon into the row with a cross-fade and caches it on disk.
            Glide.with(WifiActivity.this).load(AppUtil.getPackageIcon(WifiActivity.this, networkDataUsageInfo.mPackageName)).diskCacheStrategy(DiskCacheStrategy.ALL).transition(DrawableTransitionOptions.withCrossFade()).into(holder.mIcon);
            holder.setOnClickListener(networkDataUsageInfo);
        }

        // total number of rows
        @Override
        public int getItemCount() {
            return mData.size();
        }


        // stores and recycles views as they are scrolled off screen
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private final TextView mName;
            private final TextView mUsage;
            private final ImageView mIcon;
            private final ProgressBar mProgress;

            MyViewHolder(View itemView) {
                super(itemView);
                mName = itemView.findViewById(R.id.app_name);
                mUsage = itemView.findViewById(R.id.app_usage);
                mIcon = itemView.findViewById(R.id.app_image);
                mProgress = itemView.findViewById(R.id.progressBar);

                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            }

            void setOnClickListener(final NetworkDataUsageRoom item) {
            }
        }

    }

    /**
     * The callback only logs the outcome. shouldShowRequestPermissionRationale is true after a
     * denial while the system still allows asking again, and false when it will not prompt again.
     */
    private void setNotificationPermissionLauncher() {
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        Log.d("notification_permission", "granted");
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                            Log.d("notification_permission", "show_rationale");
                        } else {
                            Log.d("notification_permission", "not_granted");
                        }
                    }

                });
    }

    /**
     * Treats enabled notifications as the permission being granted. areNotificationsEnabled needs
     * API 24, and below that false is returned; onCreate calls this only on API 33 and above.
     */
    private boolean isNotificationPermissionGranted() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled();
        } else {
            return false;
        }

    }
}
