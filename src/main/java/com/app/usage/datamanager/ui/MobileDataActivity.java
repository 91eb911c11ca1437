/*
 * Shows mobile-data usage from the Room usage DAO: a seven-day total with a donut ring, today's
 * total, daily bars and a per-app list for one selected day. The selected day is an offset back
 * from today in current_date (0 is today), and its bar sits at x = XaxisString.size() - 1 -
 * offset, so the last bar is today. Bar taps and the previous/next buttons change the offset. They
 * then call alldata, which loads the per-app list on an AsyncTask into MyAdapter, and
 * getTotalUsageValue, which shows that day's total and highlights its bar.
 */
package com.app.usage.datamanager.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.bumptech.glide.RequestBuilder;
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
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.privitro.multivariate_core.MultivariateAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MobileDataActivity extends BaseActivity {

    TextView weekly_mobile_usage, daily_mobile_usage;
    TextView usage_week, datetextview;
    /**
     * Selected day as days back from today: 0 is today and XaxisString.size() - 1 is the oldest
     * bar. The buttons step it by one, and bar taps set it from the bar's x.
     */
    int current_date = 0;
    /**
     * Last accepted selection. A tap on a bar outside the visible week puts current_date back to
     * this value.
     */
    int globalCurrentDate = 0;
    List<NetworkDataUsageRoom> usageList = new ArrayList<>();
    /**
     * Bar entries for the chart: x is the bar position and y is the day's usage in bytes.
     * getDailyTotalUsage can replace the whole list with zero bars prepended and the old bars
     * shifted right.
     */
    ArrayList<BarEntry> values = new ArrayList<>();
    BarChart barChart;
    /**
     * Weekday labels, one per bar, in the same order as values. Its size drives every offset-to-x
     * conversion, so it has to change in step with values.
     */
    List<String> XaxisString = new ArrayList<>();
    /**
     * Scratch lists that getDailyTotalUsage fills while padding the chart, then merges into values
     * and XaxisString once the week has been walked.
     */
    ArrayList<BarEntry> temp_values = new ArrayList<>();
    ArrayList<String> String_values = new ArrayList<>();
    TextView data_usage, usage_title,show_wifi_stats;
    FloatingActionButton statusBack;
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * True while the app bar is fully collapsed. onBackPressed then expands the bar instead of
     * leaving.
     */
    boolean isCollapsed = false;
    /**
     * The measured width of progressView caps the width of the usage bar linearLayout, which is
     * shown when the app bar collapses.
     */
    LinearLayout progressView;
    private DonutProgressView donut_view;
    /**
     * Usage of the shown week in GiB (bytes / 2^30), written by getWeekUsage and by the two
     * week-total methods. The collapse listener turns it into the usage bar's width, and while it
     * is 0 the bar is not shown on collapse.
     */
    float week_usage_gb = 0;
    /**
     * Oldest offset of the visible week, which covers offsets visibilityIndex - 6 to
     * visibilityIndex. showBarChart sets it to 6 (today's week), and the buttons move it by seven
     * at week boundaries.
     */
    int visibilityIndex = 0;
    View view1, view2, view3, view4, view5, view6;
    /**
     * Sum of the positive per-app usage for the day, set in MyTask before the rows bind. It is the
     * divisor for each row's share.
     */
    long usage_sum;
    TextView iap, no_list;
    LinearLayout linearLayout;
    RelativeLayout prevbtn, nextbtn;
    TextView blogs;
    FloatingActionButton settings;
    LinearLayout adCard;
    private RecyclerView mList;
    private MyAdapter mAdapter;
    AppBarLayout appBarLayout;
    FirebaseRemoteConfig firebaseRemoteConfig;
    SharedPreferences sharedPreferences;
    /**
     * Daily totals from getDailyUsageForChart, one per bar, in the order the bars are laid out.
     */
    List<NetworkDataUsageRoom> totalusage = null;

    /**
     * Bar most recently tapped. lastHighlight stays null until the first tap, which keeps
     * onNothingSelected from re-highlighting before then.
     */
    Entry lastEntry = null;
    Highlight lastHighlight = null;
    /**
     * x of the bar that counts as selected. getTotalUsageValue and accepted taps update it;
     * rejected taps and deselections re-highlight it.
     */
    float prevEntry = 0;

    @SuppressLint({"Range", "UseCompatLoadingForDrawables"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_data);

        // The preferences file "remote" supplies dark_mode, read here and again for chart label
        // colours and list rows, and subscriptionActivityCall, which controls the purchase link.
        sharedPreferences = getSharedPreferences("remote", MODE_PRIVATE);
        // Dark mode swaps in the dark layout and dark bar colours. Both layouts must carry the
        // same view IDs, because the lookups below are shared.
        if (sharedPreferences.getBoolean("dark_mode", false)) {
            setContentView(R.layout.activity_dark_mobile_data);
            Window window = MobileDataActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(MobileDataActivity.this.getResources().getColor(R.color.dark_status_bar_color));
            window.setNavigationBarColor(MobileDataActivity.this.getResources().getColor(R.color.dark_status_bar_color));

        } else {
            setContentView(R.layout.activity_mobile_data);
            Window window = MobileDataActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(MobileDataActivity.this.getResources().getColor(R.color.app_background));
            window.setNavigationBarColor(MobileDataActivity.this.getResources().getColor(R.color.app_background));

        }
        // A "redirectPage" extra of "settings" or "inApp" opens that screen on top straight away,
        // while this activity keeps setting up underneath. Any other value is ignored.
        if (getIntent().getStringExtra("redirectPage") != null) {
            if (Objects.equals(getIntent().getStringExtra("redirectPage"), "settings")){
                startActivity(new Intent(this, SettingsActivity.class));
            } else if (Objects.equals(getIntent().getStringExtra("redirectPage"), "inApp")) {
                startActivity(new Intent(this, InAppPurchase.class));
            }
        }


        // The ad card stays hidden until onAdLoaded, so a failed or missing ad leaves no empty
        // slot.
        AdView adView = findViewById(R.id.adView);
        adCard = findViewById(R.id.adCard);
        adCard.setVisibility(View.GONE);
        // MobileAds.initialize runs on a one-off background thread. The ad request is then posted
        // to the UI thread, since AdView calls belong there.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                MobileAds.initialize(this, initializationStatus -> {
                    Log.d("initializationSetup_Success", initializationStatus.toString());
                });
                runOnUiThread(() -> {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    try {
                        adView.loadAd(adRequest);
                    } catch (Exception e) {
                        Log.d("adLoadingError", e.toString());
                    }
                });
            } catch (Exception e) {
                Log.d("initializationSetup_Error", e.toString());
            }
        });
        // The thread ends once the task above has run.
        executor.shutdown();

        // Every callback logs; onAdLoaded also reveals the ad card.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Log.d("initializationSetup_AdClicked", "Clicked");
            }

            @Override
            public void onAdClosed() {
                Log.d("initializationSetup_AdClosed", "Closed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                Log.d("initializationSetup_AdFailed", loadAdError.toString());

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

        // On API 33 and above, posting notifications needs a runtime grant. The launcher is
        // registered here in onCreate because the activity result API requires registration before
        // the activity starts. The request is made only when notifications are reported as
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setNotificationPermissionLauncher();
            if (!isNotificationPermissionGranted()) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        //initialize ui components
        weekly_mobile_usage = findViewById(R.id.weekly_mobile_usage);
        daily_mobile_usage = findViewById(R.id.daily_mobile_usage);
        show_wifi_stats = findViewById(R.id.show_wifi_statistics);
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
        iap = findViewById(R.id.show_iap);
        blogs = findViewById(R.id.show_blogs);
        settings = findViewById(R.id.settings);
        view1 = findViewById(R.id.view_1);
        view2 = findViewById(R.id.view_2);
        view3 = findViewById(R.id.view_3);
        view4 = findViewById(R.id.view_4);
        view5 = findViewById(R.id.view_5);
        view6 = findViewById(R.id.view_6);
        // The marker view is drawn by the chart over the highlighted bar.
        CustomMarkerView mv = new CustomMarkerView(this, R.layout.custom_marker_view_layout);
        barChart.setMarker(mv);
        // Both summaries query the DAO directly on the calling thread, before the chart exists.
        // getWeekUsage also sets week_usage_gb and the donut ring.
        getWeekUsage();
        getDailyUsage();

        usage_title.setText(getString(R.string.mobile_data));

        // Remote config values may be fetched again after 10 seconds. Until a fetch succeeds, the
        // XML defaults apply.
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings f_Settings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(10).build();  //10 Seconds
        firebaseRemoteConfig.setConfigSettingsAsync(f_Settings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);


        // The chart must be built before alldata and getTotalUsageValue run below, because both
        // turn the offset into a bar position through XaxisString.
        showBarChart();
        //setup data list
        mAdapter = new MyAdapter();
        mList = findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.setAdapter(mAdapter);

        // Query launcher activities
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        getPackageManager().queryIntentActivities(main, 0);
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        // Opening the Wi-Fi screen finishes this one rather than stacking it.
        show_wifi_stats.setOnClickListener(v -> {
            startActivity(new Intent(this,WifiActivity.class));
            finish();
        });

        // Selection starts at today, the newest day, so there is nothing to step forward to.
        nextbtn.setVisibility(View.GONE);

        // Shows the weekly usage bar when the app bar fully collapses and hides it when the bar
        // opens again.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The app bar counts as fully collapsed when the absolute offset equals the total
                // scroll range.
                if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
                    isCollapsed = true;
                    if (week_usage_gb != 0) {
                            // The GONE check makes the sizing run once per collapse, not on every
                            // offset callback at the collapsed position.
                            if (linearLayout.getVisibility() == View.GONE) {
                                linearLayout.setVisibility(View.VISIBLE);
                                // The width is read in a global layout pass, because the container
                                // has no measured width until the newly visible bar has been laid
                                // out.
                                progressView.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // The listener is removed first, so the sizing and the
                                            // animation run once per show.
                                            progressView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            int sizeL = progressView.getWidth();
                                            final float scale = getResources().getDisplayMetrics().density;
                                            // Converts GiB to pixels as week_usage_gb * 160 /
                                            // density. At density 2.0, a 3 GiB week gives 3 / (2.0
                                            // / 160) = 240 pixels.
                                            int pixelsUsage = (int) (week_usage_gb / (scale / DisplayMetrics.DENSITY_DEFAULT));
                                            Log.e("DP_CALCULATION", "" + sizeL);
                                            // A width larger than the container fills it. A width
                                            // of 1 to 99 pixels gets 100 added so a small week
                                            // stays visible: 40 becomes 140. Zero, and 100 or
                                            // more, stay as computed.
                                            if (pixelsUsage > sizeL) {
                                                linearLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                            } else if (pixelsUsage > 0 && pixelsUsage < 100) {
                                                linearLayout.getLayoutParams().width = pixelsUsage + 100;
                                            } else {
                                                linearLayout.getLayoutParams().width = pixelsUsage;
                                            }
                                            linearLayout.requestLayout();

                                            Log.e("DP_CALCULATION", week_usage_gb + " - " + pixelsUsage);

                                            // One animation instance is shared by the six views,
                                            // so they start together.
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
                    // Any offset short of full collapse counts as expanded and hides the bar.
                    isCollapsed = false;
                    linearLayout.setVisibility(View.GONE);
                }
            }
        });
        // Steps one day back. Reaching offset 7, 14 and so on enters an older week: the week
        // caption is recomputed for offsets current_date to current_date + 6, and the chart
        // scrolls to show them.
        prevbtn.setOnClickListener(v -> {
            current_date = current_date + 1;
            globalCurrentDate = current_date;
            if (current_date != 0) {
                nextbtn.setVisibility(View.VISIBLE);
            }
            // The oldest bar has no day before it.
            if (current_date == XaxisString.size() - 1) {
                prevbtn.setVisibility(View.GONE);
                nextbtn.setVisibility(View.VISIBLE);
            }
            // Example with 30 bars, stepping from 6 to 7. getDailyTotalUsage(7) sums offsets 7 to
            // 13. The view moves to x = 29 - 14 + 0.5 = 15.5, so bars 16 to 22 (offsets 13 to 7)
            // show, and visibilityIndex becomes 13. getDailyTotalUsage runs first because it may
            // prepend bars and change XaxisString.size().
            if (current_date % 7 == 0) {
                linearLayout.setVisibility(View.GONE);
                getDailyTotalUsage(current_date);
                barChart.moveViewToX((XaxisString.size() - 1) - (current_date + 7) + 0.5f);
                visibilityIndex = current_date + 6;
            }

            // The day is loaded only if it lies in visibilityIndex - 6 to visibilityIndex.
            if (current_date > visibilityIndex || visibilityIndex - current_date > 6) {
                // Selected day lies outside the visible week
            } else {
                //atleast performs two functions in single click.
                alldata(current_date);
                getTotalUsageValue(current_date);
            }
        });

        // Steps one day toward today. Landing on 6, 13 and so on returns to the newer week: its
        // caption is recomputed for offsets current_date - 6 to current_date, and the chart
        // scrolls forward.
        nextbtn.setOnClickListener(v -> {
            current_date = current_date - 1;
            globalCurrentDate = current_date;
            if (current_date != XaxisString.size() - 1) {
                prevbtn.setVisibility(View.VISIBLE);
            }
            if (current_date == 0) {
                nextbtn.setVisibility(View.GONE);
            }
            // Example with 30 bars, stepping from 7 to 6. getDailyTotalUsageInReverse(6) defers to
            // getWeekUsage. The view moves to x = 29 - 6.5 = 22.5, so bars 23 to 29 (offsets 6 to
            // 0) show, and visibilityIndex becomes 6.
            if ((current_date + 1) % 7 == 0) {
                linearLayout.setVisibility(View.GONE);
                getDailyTotalUsageInReverse(current_date);
                barChart.moveViewToX((XaxisString.size() - 1) - (current_date + 0.5f));
                visibilityIndex = current_date;
            }
            if (current_date > visibilityIndex || visibilityIndex - current_date > 6) {
                // Selected day lies outside the visible week
            } else {
                //atleast performs two functions in single click.
                alldata(current_date);
                getTotalUsageValue(current_date);
            }
        });

        // The purchase screen is told through the "activity" extra that it was opened from here.
        iap.setOnClickListener(v -> startActivity(new Intent(MobileDataActivity.this, InAppPurchase.class).putExtra("activity", "mainPage")));
        statusBack.setOnClickListener(v -> {
            // Goes through this class's onBackPressed, so a collapsed app bar expands first.
            onBackPressed();
        });
        // Opens the web page only if some activity resolves the VIEW intent. Otherwise, or on an
        // exception, a toast is shown instead.
        blogs.setOnClickListener(v -> {
            try {
                Intent blogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/blog/data-manager/"));

                // Check if there's an app to handle the intent
                if (blogIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(blogIntent);
                } else {
                    // Handle the case when no web browser is available
                    Toast.makeText(MobileDataActivity.this, getString(R.string.no_application_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("IntentError", "Exception in handling intent", e);
                Toast.makeText(MobileDataActivity.this, getString(R.string.no_application_found_error), Toast.LENGTH_LONG).show();
            }
        });


        try {
            usageList = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getAllEvents();
            Log.d("NewHome", String.valueOf(usageList.size()));
        } catch (Exception e) {
            Log.e("Exceptions", "Error: " + e.getMessage());
        }

        // The initial selection is today: its app list, date text and total, with the last bar
        // highlighted.
        alldata(current_date);
        getTotalUsageValue(current_date);

        // The purchase link shows unless subscriptionActivityCall has been stored as false; a
        // missing key counts as true.
        if(sharedPreferences.getBoolean("subscriptionActivityCall", true))
        {
            iap.setVisibility(View.VISIBLE);
        }else
        {
            iap.setVisibility(View.GONE);
        }


        try {
            // The listener is scoped to this activity, so it is dropped if the activity stops
            // before the fetch completes.
            firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(MobileDataActivity.this, task -> {
                if (task.isSuccessful()) {
                    boolean launchReviewManager = firebaseRemoteConfig.getBoolean("showReview");
                    boolean launchMobileDataActivity = firebaseRemoteConfig.getBoolean("launchMobileActivity");
                    Log.d("firebaseConfig", "onComplete: " + launchReviewManager);

                    if (launchReviewManager && launchMobileDataActivity) {
                        Log.d("firebaseConfig", "onComplete: show Review");
                    }
                }
            });
        } catch (Exception e) {
            Log.d("firebaseConfig", e.toString());
        }

        //Scheduling worker for notifications
        scheduleNotificationWorker();

    }

    /**
     * Schedules NotificationWorkManager every 24 hours under the unique name "notificationWorker".
     * With KEEP, an existing schedule is left as it is, so calling this on each onCreate does not
     * restart the period. A failed run retries with linear backoff starting at 10 seconds.
     */
    private void scheduleNotificationWorker() {
        // Enqueue the worker
        PeriodicWorkRequest notificationWorkRequest = new PeriodicWorkRequest.Builder(NotificationWorkManager.class, 24, TimeUnit.HOURS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("notificationWorker", ExistingPeriodicWorkPolicy.KEEP, notificationWorkRequest);
    }

    /**
     * Asks the in-app review API for review info and, if the request succeeds, launches the review
     * flow over this activity.
     */
    public void showRateApp() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(MobileDataActivity.this, reviewInfo)
                        .addOnCompleteListener(task2 -> {
                            // The event is sent when the flow ends, whatever the user did, since
                            // the flow's result does not say whether a review was left.
                            MultivariateAPI.getInstance().pushEvent("Review Triggered");
                        });
            }
        });
    }


    /**
     * Selects the day i days back. It starts MyTask for that day's per-app rows, from 00:00:00.000
     * to 23:59:59.999 local time, and sets the header date. The date text changes at once; the
     * list arrives later on the UI thread.
     */
    void alldata(int i) {


        Calendar c = Calendar.getInstance();
        // Subtracting whole days through Calendar keeps the day boundaries correct across month
        // ends and daylight-saving changes.
        c.add(Calendar.DATE, -i);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.DATE, -i);
        c1.set(Calendar.HOUR_OF_DAY, 23);
        c1.set(Calendar.MINUTE, 59);
        c1.set(Calendar.SECOND, 59);
        c1.set(Calendar.MILLISECOND, 999);
        new MyTask().execute(c.getTimeInMillis(), c1.getTimeInMillis());

        datetextview.setText(LocaleHelper.formatDateCustom(this,c.getTimeInMillis(), "EEE, MMM d"));

    }

    /**
     * For the week of offsets i - 6 to i, sums each day's total and writes the caption and
     * week_usage_gb. For i == 6, today's week, it hands off to getWeekUsage, which also redraws
     * the donut ring.
     */
    @SuppressLint("Range")
    private void getDailyTotalUsageInReverse(int i) {


        int temp_i = i - 6;
        String date = null;
        long totalusage = 0;
        try {
            // count limits the loop to seven passes, with i_da running from i - 6 to i; the 1000
            // bound is not what ends the loop.
            for (int i_da = temp_i, count = 0; i_da < 1000; i_da++) {
                Log.e("i_da", "" + i_da);


                if (++count == 8) {
                    break;
                } else {
                    // For today's week no sum is built here: getWeekUsage is called on each pass
                    // and totalusage stays 0.
                    if (i == 6) {
                        getWeekUsage();
                    } else {

                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, -i_da);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        Calendar c1 = Calendar.getInstance();
                        c1.add(Calendar.DATE, -i_da);
                        c1.set(Calendar.HOUR_OF_DAY, 23);
                        c1.set(Calendar.MINUTE, 59);
                        c1.set(Calendar.SECOND, 59);
                        c1.set(Calendar.MILLISECOND, 999);

                        // Days with no record are skipped. date is rewritten on each day that has
                        // usage, so it ends as "oldest day with usage - day i - 6". For i = 13
                        // with usage on day 13, that is day 13 through day 7.
                        if (DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(calendar.getTimeInMillis(), c1.getTimeInMillis(), "mobile_data") != null) {
                            totalusage = totalusage + DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(calendar.getTimeInMillis(), c1.getTimeInMillis(), "mobile_data");
                            Calendar toDate = Calendar.getInstance();
                            toDate.add(Calendar.DATE, -temp_i);
                            date = LocaleHelper.formatDateCustom(this,calendar.getTimeInMillis(), "EEE, MMM d") + " - " + LocaleHelper.formatDateCustom(this,toDate.getTimeInMillis(), "EEE, MMM d");

                        }

                    }
                }
            }


            if (totalusage != 0) {
                String usage = Formatter.formatFileSize(this, totalusage);

                // Offset 13 means offsets 7 to 13, the week before the current one, which gets the
                // last-week caption.
                if (i == 13)
                    usage_week.setText(getString(R.string.last_week, usage));
                else
                    usage_week.setText(getString(R.string.usage_with_date, usage, date));
                // Converts bytes to GiB: 1,610,612,736 bytes gives 1.5.
                week_usage_gb = (float) (totalusage / (1024 * 1024 * 1024.0));

            } else if (i != 6) {
                // The current week's texts come from getWeekUsage above.
                usage_week.setText(R.string.no_usage);
                week_usage_gb = 0;
            }
        } catch (Exception e) {
            Log.e("Exceptions", "Error: " + e.getMessage());
        }
    }

    /**
     * Computes the week caption when stepping back into the week of offsets i to i + 6. If that
     * week reaches past the oldest bar, zero bars are prepended so the chart has a full week to
     * show, and the chart is rebuilt from the padded lists.
     */
    @SuppressLint("Range")
    private void getDailyTotalUsage(int i) {
        // Number of zero bars prepended so far. It is also the x shift later applied to the
        // existing bars.
        int bar_index = 0;
        int temp_i = i;
        String date = null;
        long totalusage = 0;
        try {

            // Seven passes, with i_da running from i to i + 6.
            for (int i_da = temp_i, count = 0; i_da < 1000; i_da++) {
                Log.e("i_da", "" + i_da);


                if (++count == 8) {
                    break;
                } else {
                    // i_da is at or past the oldest bar, XaxisString.size() - 1.
                    if (i_da >= XaxisString.size() - 1) {

                        // Exactly the oldest bar: its day is summed like any other.
                        if (i_da <= XaxisString.size() - 1) {

                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, -i_da);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            Calendar c1 = Calendar.getInstance();
                            c1.add(Calendar.DATE, -i_da);
                            c1.set(Calendar.HOUR_OF_DAY, 23);
                            c1.set(Calendar.MINUTE, 59);
                            c1.set(Calendar.SECOND, 59);
                            c1.set(Calendar.MILLISECOND, 999);

                            if (DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(calendar.getTimeInMillis(), c1.getTimeInMillis(), "mobile_data") != null) {
                                totalusage = totalusage + DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(calendar.getTimeInMillis(), c1.getTimeInMillis(), "mobile_data");
                            }

                        } else {
                            // Past the oldest bar: a zero bar takes the next free x, plus a
                            // weekday label for today minus bar_index. Labels are collected newest
                            // first and reversed after the merge.
                            Log.e("bar_index", "" + bar_index);
                            temp_values.add(new BarEntry(bar_index, 0));
                            Calendar d = Calendar.getInstance();
                            d.add(Calendar.DATE, -bar_index);
                            String_values.add(LocaleHelper.formatDateCustom(this,d.getTimeInMillis(), "EEEEE"));
                            bar_index = bar_index + 1;

                        }

                        // The caption runs from day i_da to day i, so after the last pass it reads
                        // day i + 6 to day i.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, -i_da);

                        Calendar toDate = Calendar.getInstance();
                        toDate.add(Calendar.DATE, -temp_i);
                        date = LocaleHelper.formatDateCustom(this,calendar.getTimeInMillis(), "EEE, MMM d") + " - " + LocaleHelper.formatDateCustom(this,toDate.getTimeInMillis(), "EEE, MMM d");
                    } else {

                        // A day inside the chart is summed when it has a record.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, -i_da);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        Calendar c1 = Calendar.getInstance();
                        c1.add(Calendar.DATE, -i_da);
                        c1.set(Calendar.HOUR_OF_DAY, 23);
                        c1.set(Calendar.MINUTE, 59);
                        c1.set(Calendar.SECOND, 59);
                        c1.set(Calendar.MILLISECOND, 999);

                        if (DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(calendar.getTimeInMillis(), c1.getTimeInMillis(), "mobile_data") != null) {
                            totalusage = totalusage + DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(calendar.getTimeInMillis(), c1.getTimeInMillis(), "mobile_data");
                        }
                        Calendar toDate = Calendar.getInstance();
                        toDate.add(Calendar.DATE, -temp_i);
                        date = LocaleHelper.formatDateCustom(this,calendar.getTimeInMillis(), "EEE, MMM d") + " - " + LocaleHelper.formatDateCustom(this,toDate.getTimeInMillis(), "EEE, MMM d");
                    }

                }
            }


            // The merge happens only when padding was added and the chart already holds a data
            // set.
            if (temp_values.size() > 0) {

                if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {

                    // Example with 10 bars and i = 7: offsets 10 to 13 lie past the oldest bar, so
                    // four zero bars take x 0 to 3 and the ten old bars move to x 4 to 13. The
                    // labels become 14 weekdays counted back from today.
                    for (BarEntry temp : values) {

                        temp_values.add(new BarEntry(bar_index, temp.getY()));
                        Calendar c1 = Calendar.getInstance();
                        c1.add(Calendar.DATE, -bar_index);
                        String_values.add(LocaleHelper.formatDateCustom(this,c1.getTimeInMillis(), "EEEEE"));
                        bar_index = bar_index + 1;
                    }
                    // String_values was built newest first (today, yesterday, and so on).
                    // Reversing it makes x 0 the oldest, matching values, with today at the last
                    // x.
                    Collections.reverse(String_values);
                    values.clear();
                    values.addAll(temp_values);
                    temp_values.clear();
                    XaxisString.clear();
                    XaxisString.addAll(String_values);
                    String_values.clear();
                    // With the longer XaxisString, offset i maps to a new x, and this call
                    // re-highlights it and shows its total. In the example, offset 7 moves from x
                    // 2 to x 6, and the caller's moveViewToX(13 - 14 + 0.5) shows x 0 to 6.
                    getTotalUsageValue(i);
                    // The chart now reaches further back, so the previous button is shown again.
                    prevbtn.setVisibility(View.VISIBLE);
                    Log.e("date_count",""+(XaxisString.size() - 1));

                    // The existing data set keeps its colours and highlight settings; only its
                    // entries are replaced.
                    BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);

                    set1.setValues(values);
                    barChart.getData().notifyDataChanged();
                    barChart.notifyDataSetChanged();


                    ArrayList<IBarDataSet> bars = new ArrayList<>();
                    bars.add(set1);

                    // A new BarData is set so the chart takes the new x range. Bar width and value
                    // drawing are applied again to it.
                    BarData data = new BarData(bars);

                    barChart.setData(data);
                    // Seven bars fit in the view; the caller then scrolls with moveViewToX using
                    // the new size.
                    barChart.setVisibleXRange(0, 7);
                    barChart.setFitBars(false);
                    data.setBarWidth(0.4f);

                    for (IDataSet set : barChart.getData().getDataSets()) {
                        set.setDrawValues(false);
                    }
                    XAxis xAxisD = barChart.getXAxis();
                    xAxisD.setGranularity(1f);
                    xAxisD.setTextSize(12f);
                    xAxisD.setGranularityEnabled(true);
                    if (sharedPreferences.getBoolean("dark_mode", false)) {
                        xAxisD.setTextColor(getResources().getColor(R.color.dark_bar_text_color));
                    } else {
                        xAxisD.setTextColor(getResources().getColor(R.color.bartextcolor));
                    }

                    // A fresh formatter is built from the merged labels so they line up with the
                    // shifted bars.
                    xAxisD.setValueFormatter(new IndexAxisValueFormatter(XaxisString));


                    barChart.invalidate();
                }
            }


            // A zero total, including a week with no records at all, shows no usage and sets
            // week_usage_gb to 0, which keeps the collapse bar hidden.
            if (totalusage != 0) {
                String usage = Formatter.formatFileSize(this, totalusage);

                // Offset 7 starts the week before the current one.
                if (i == 7)
                    usage_week.setText(getString(R.string.last_week, usage));
                else
                    usage_week.setText(getString(R.string.usage_with_date, usage, date));
                week_usage_gb = (float) (totalusage / (1024 * 1024 * 1024.0));

            } else {
                usage_week.setText(R.string.no_usage);
                week_usage_gb = 0;
            }
        } catch (Exception e) {
            Log.e("Exceptions", "Error: " + e.getMessage());
        }
    }

    /**
     * Loads one day's per-app rows off the main thread and fills the list. The two Long arguments
     * are the day's start and end in epoch milliseconds, as alldata passes them.
     */
    class MyTask extends AsyncTask<Long, Integer, List<NetworkDataUsageRoom>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<NetworkDataUsageRoom> doInBackground(Long... longs) {
            List<NetworkDataUsageRoom> temp = new ArrayList<>();
            try {
                // A failed query leaves the empty list, which leads to the empty state.
                temp = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalUsageList(longs[0], longs[1], "mobile_data");
            } catch (Exception e) {
                Log.e("MyTask", "Database fetch failed: " + e.getMessage());
            }
            return temp;
        }

        @SuppressLint("SuspiciousIndentation")
        @Override
        protected void onPostExecute(List<NetworkDataUsageRoom> appItems) {
            try {
                usage_sum = 0;
                // Only the first row decides whether the day counts as having no usage.
                if (!appItems.isEmpty()) {
                    if (appItems.get(0).mDataUsage == 0) {
                        no_list.setVisibility(View.VISIBLE);
                        mList.setVisibility(View.GONE);
                    } else {
                        for (NetworkDataUsageRoom app : appItems) {
                            if (app.mDataUsage > 0) {
                                // usage_sum is the sum of all positive per-app usage for the
                                // day, not the maximum. It is the divisor for each row's progress
                                // bar.
                                usage_sum = usage_sum + app.mDataUsage;
                            }
                        }

                        no_list.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                        // usage_sum is set before this call, so the rows bind with the new
                        // divisor.
                        mAdapter.updateData(appItems);
                    }
                } else {
                    no_list.setVisibility(View.VISIBLE);
                    mList.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("MyTask", "Error updating UI: " + e.getMessage());
                no_list.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Configures the bar chart and loads one bar per day from getDailyUsageForChart. On first
     * build it also sets colours and formatting and attaches the tap listener. Touch stays on for
     * taps, but scaling and dragging are off, so only the buttons move the visible week.
     */
    @SuppressLint("Range")
    private void showBarChart() {

        // Today's week covers offsets 0 to 6.
        visibilityIndex = 6;

        try {
            barChart.getDescription().setEnabled(false);
            barChart.getXAxis().setDrawGridLines(false); //remove axis lines
            barChart.setPinchZoom(false);
            barChart.setDrawBarShadow(false);
            barChart.setDrawGridBackground(false);

            barChart.getXAxis().setDrawGridLines(false);
            barChart.getAxisLeft().setDrawGridLines(false);
            barChart.getAxisRight().setDrawGridLines(true);
            barChart.getAxisRight().setEnabled(true);

            barChart.getAxisLeft().setEnabled(false);

            barChart.getXAxis().setDrawGridLines(false);
            barChart.getAxisRight().setDrawAxisLine(false);

            barChart.animateY(500);
            barChart.getAxisRight().setAxisMinimum(0f);
            barChart.getAxisLeft().setAxisMinimum(0f);
            barChart.getLegend().setEnabled(false);
            barChart.getAxisRight().setDrawLabels(true);
            barChart.getAxisLeft().setDrawLabels(false);
            barChart.setTouchEnabled(true);
            barChart.setDoubleTapToZoomEnabled(false);
            barChart.getXAxis().setEnabled(true);
            barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);


            barChart.invalidate();
            barChart.setMaxVisibleValueCount(4);
            barChart.setTouchEnabled(true);
            barChart.setClickable(false);
            barChart.setDoubleTapToZoomEnabled(false);
            barChart.setDoubleTapToZoomEnabled(false);
            barChart.setDrawBorders(false);
            barChart.setDrawGridBackground(false);
            barChart.getDescription().setEnabled(false);
            barChart.getLegend().setEnabled(false);
            barChart.getAxisLeft().setDrawGridLines(false);
            barChart.getAxisLeft().setDrawLabels(false);
            barChart.getAxisLeft().setDrawAxisLine(false);
            barChart.getXAxis().setDrawGridLines(false);
            barChart.getXAxis().setDrawLabels(true);
            barChart.getXAxis().setDrawAxisLine(false);
            barChart.getAxisRight().setDrawGridLines(false);
            barChart.getAxisRight().setDrawLabels(false);
            barChart.getAxisRight().setDrawAxisLine(false);
            barChart.setPinchZoom(false);
            barChart.setDoubleTapToZoomEnabled(false);

            barChart.setScaleEnabled(false);
            barChart.setDragXEnabled(false);


            // The query runs on the calling thread. An exception here leaves the chart without
            // data and is logged.
            totalusage = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getDailyUsageForChart("mobile_data");

            for (NetworkDataUsageRoom usage : totalusage) {
                // x comes from indexOf, so the bars follow list order, and the labels follow the
                // same order from each day's mStartTime.
                values.add(new BarEntry(totalusage.indexOf(usage), usage.mDataUsage));
                XaxisString.add(LocaleHelper.formatDateCustom(this,usage.mStartTime, "EEEEE"));

            }


            // When the chart already has a set, only its entries are swapped. The listener and
            // formatting are set up only in the else branch.
            if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
                BarData data = barChart.getData();
                BarDataSet viewChart = (BarDataSet) barChart.getData().getDataSetByIndex(0);
                viewChart.setValues(values);

                data.notifyDataChanged();
                barChart.notifyDataSetChanged();

            } else {
                // The set is kept at index 0, where getDailyTotalUsage later finds and reuses it.
                BarDataSet barDataSet = new BarDataSet(values, "Data Set");
                barDataSet.setGradientColor(ContextCompat.getColor(getApplicationContext(), R.color.barstartcolor), ContextCompat.getColor(getApplicationContext(), R.color.barendcolor));
                barDataSet.setDrawValues(true);
                barDataSet.setHighLightColor(ContextCompat.getColor(getApplicationContext(), R.color.light_white));
                barDataSet.setHighlightEnabled(true);
                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(barDataSet);

                BarData barData = new BarData(dataSets);


                barChart.setData(barData);
                // Seven bars are visible, scrolled to the newest.
                barChart.setVisibleXRange(0, 7);
                barChart.moveViewToX(XaxisString.size() - 1);
                barChart.setFitBars(false);
                barData.setBarWidth(0.4f);
                XAxis xAxis = barChart.getXAxis();
                xAxis.setGranularity(1f);
                xAxis.setTextSize(12f);
                xAxis.setGranularityEnabled(true);

                if (sharedPreferences.getBoolean("dark_mode", false)) {
                    xAxis.setTextColor(getResources().getColor(R.color.dark_bar_text_color));
                } else {
                    xAxis.setTextColor(getResources().getColor(R.color.bartextcolor));
                }

                xAxis.setValueFormatter(new IndexAxisValueFormatter(XaxisString));


                // setDrawValues(true) was set just above, so flipping it turns value drawing off
                // and the bars show no numbers.
                for (IDataSet set : barChart.getData().getDataSets()) {
                    set.setDrawValues(!set.isDrawValuesEnabled());
                }
                // Highlights x 0 and shows the oldest day's total. onCreate then selects today
                // with getTotalUsageValue(0), which replaces both.
                getTotalUsageValue(XaxisString.size() - 1);

                barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                    @Override
                    public void onValueSelected(Entry e, Highlight h) {

                        lastEntry = e;
                        lastHighlight = h;
                        // Converts the tapped bar's x to an offset: with 30 bars, tapping x 25
                        // gives offset 4.
                        current_date = XaxisString.size() - 1 - (int) e.getX();

                        // A tap outside the visible week is rejected. Each branch below leaves
                        // current_date equal to globalCurrentDate, and the previously selected bar
                        // is highlighted again.
                        if (current_date > visibilityIndex || visibilityIndex - current_date > 6) {

                            if (globalCurrentDate == current_date + 1) {
                                current_date = current_date + 1;
                            } else if (globalCurrentDate == current_date - 1) {
                                current_date = current_date - 1;
                            } else {
                                current_date = globalCurrentDate;
                            }

                            // Keep the previously selected bar highlighted
                            Highlight highlight = new Highlight(prevEntry, 0, 0);
                            barChart.highlightValue(highlight, false);

                        } else {
                            // The total text uses the bar's y directly, and alldata then loads
                            // that day's list.
                            data_usage.setText(Formatter.formatFileSize(MobileDataActivity.this, (long) e.getY()));
                            alldata(current_date);
                            // Same visibility rules as the buttons: no next button at today and no
                            // previous button at the oldest bar.
                            if (current_date != 0) {
                                nextbtn.setVisibility(View.VISIBLE);
                            }
                            if (current_date == XaxisString.size() - 1) {
                                prevbtn.setVisibility(View.GONE);
                                nextbtn.setVisibility(View.VISIBLE);

                            }
                            if (current_date != XaxisString.size() - 1) {
                                prevbtn.setVisibility(View.VISIBLE);
                            }
                            if (current_date == 0) {
                                nextbtn.setVisibility(View.GONE);
                            }
                            // The accepted bar becomes the one restored after rejected taps and
                            // deselections.
                            prevEntry = lastEntry.getX();
                            globalCurrentDate = current_date;
                        }


                    }

                    @Override
                    public void onNothingSelected() {
                        // The chart deselects when the selected bar is tapped again. This puts the
                        // highlight back on prevEntry, but only once a bar has been tapped
                        // (lastHighlight set).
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

    /**
     * Shows the total for the day i days back and highlights its bar at x = XaxisString.size() - 1
     * - i; with 30 bars, i = 0 highlights x 29. A null sum shows no usage but still highlights the
     * bar.
     */
    @SuppressLint("Range")
    private void getTotalUsageValue(int i) {

        //i = days to reduce to calculate usage
        try {
            Log.e("X_value", "" + i);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -i);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long fromDateL = calendar.getTimeInMillis();

            Calendar c1 = Calendar.getInstance();
            c1.add(Calendar.DATE, -i);
            c1.set(Calendar.HOUR_OF_DAY, 23);
            c1.set(Calendar.MINUTE, 59);
            c1.set(Calendar.SECOND, 59);
            c1.set(Calendar.MILLISECOND, 999);
            long toDateL = c1.getTimeInMillis();



            // A null total means the DAO found nothing for that day.
            if (DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(fromDateL, toDateL, "mobile_data") != null) {


                long totalusage = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(fromDateL, toDateL, "mobile_data");
                data_usage.setText(Formatter.formatFileSize(this, totalusage));
                Highlight highlight = new Highlight(XaxisString.size() - 1 - i, 0, 0);
                barChart.highlightValue(highlight, false);

            } else {
                data_usage.setText(getString(R.string.no_usage));
                Highlight highlight = new Highlight(XaxisString.size() - 1 - i, 0, 0);
                barChart.highlightValue(highlight, false);

            }
            // prevEntry follows the highlight, so later rejected taps restore this bar.
            prevEntry = XaxisString.size() - 1 - i;
        } catch (Exception e) {
            Log.e("Exceptions", "Error: " + e.getMessage());
            // On an exception, the highlight and prevEntry keep their earlier values.
            data_usage.setText(getString(R.string.no_usage));
        }
    }

    /**
     * Sums usage from 00:00 six days ago up to now, which is seven calendar days including today
     * so far, and shows it in the header and in the week caption. A non-zero total also draws the
     * donut ring and sets week_usage_gb.
     */
    @SuppressLint("Range")
    private void getWeekUsage() {
        try {

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -6);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long check_fromTime = calendar.getTimeInMillis();

            Calendar c1 = Calendar.getInstance();
            long to_da = c1.getTimeInMillis();


            if (DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(check_fromTime, to_da, "mobile_data") != null) {

                long totalusage = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(check_fromTime, to_da, "mobile_data");
                Log.d("weekly_mobile_usage", Formatter.formatFileSize(this, totalusage));
                float totalUsageInGb = (float) (totalusage / (1024 * 1024 * 1024.0));
                if (totalUsageInGb != 0) {
                    // Six equal sections add up to the full total: 3 GiB gives six 0.5 GiB
                    // sections. The ring is drawn against a cap of total + 2.5, so 3 GiB fills 3
                    // out of 5.5.
                    float eachDonutValue = totalUsageInGb / 6F;
                    DonutSection firstArc = new DonutSection(
                            "gradient_1", Color.parseColor("#4989FF"), eachDonutValue);
                    DonutSection secondArc = new DonutSection(
                            "gradient_2", Color.parseColor("#496AFF"), eachDonutValue);
                    DonutSection thirdArc = new DonutSection(
                            "gradient_3", Color.parseColor("#6449FF"), eachDonutValue);
                    DonutSection fourthArc = new DonutSection(
                            "gradient_4", Color.parseColor("#A149FF"), eachDonutValue);
                    DonutSection fifthArc = new DonutSection(
                            "gradient_5", Color.parseColor("#DE49FF"), eachDonutValue);
                    DonutSection sixthArc = new DonutSection(
                            "gradient_6", Color.parseColor("#FF49E4"), eachDonutValue);

                    List<DonutSection> sections = new ArrayList<>();
                    sections.add(firstArc);
                    sections.add(secondArc);
                    sections.add(thirdArc);
                    sections.add(fourthArc);
                    sections.add(fifthArc);
                    sections.add(sixthArc);

                    // Only set when the total is non-zero. A zero total clears the ring and leaves
                    // week_usage_gb as it was.
                    donut_view.setCap(totalUsageInGb + 2.5F);
                    donut_view.submitData(sections);
                    week_usage_gb = totalUsageInGb;
                } else {
                    donut_view.clear();
                }

                // The text is set whenever the DAO returns a value, including 0 bytes.
                String usage = Formatter.formatFileSize(this, totalusage);
                weekly_mobile_usage.setText(usage);
                usage_week.setText(getString(R.string.this_week, usage));

            } else {
                weekly_mobile_usage.setText(R.string.no_usage);
                usage_week.setText(R.string.no_usage);
            }
        } catch (Exception e) {
            weekly_mobile_usage.setText(R.string.no_usage);
            usage_week.setText(R.string.no_usage);
            Log.e("Exceptions", "Error: " + e.getMessage());
        }
    }

    /**
     * Shows today's total, from 00:00:00.000 to 23:59:59.999 local time. A null result or an
     * exception shows no usage.
     */
    @SuppressLint("Range")
    private void getDailyUsage() {
        try {

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long fromTime = calendar.getTimeInMillis();

            Calendar c1 = Calendar.getInstance();
            c1.add(Calendar.DATE, 0);
            c1.set(Calendar.HOUR_OF_DAY, 23);
            c1.set(Calendar.MINUTE, 59);
            c1.set(Calendar.SECOND, 59);
            c1.set(Calendar.MILLISECOND, 999);
            long to_da = c1.getTimeInMillis();


            if (DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(fromTime, to_da, "mobile_data") != null) {

                long totalusage = DatabaseClient.getInstance(getApplicationContext()).getAppDatabase().usageDao().getTotalusage(fromTime, to_da, "mobile_data");
                daily_mobile_usage.setText(Formatter.formatFileSize(this, totalusage));

            } else {
                daily_mobile_usage.setText(getString(R.string.no_usage));
            }
        } catch (Exception e) {
            daily_mobile_usage.setText(getString(R.string.no_usage));
            Log.e("Exceptions", "Error: " + e.getMessage());
        }
    }

    /**
     * Back first expands a collapsed app bar. Only from the expanded state does it clear the cache
     * directory and leave.
     */
    @Override
    public void onBackPressed() {
        if (appBarLayout != null && isCollapsed) {
            appBarLayout.setExpanded(true, true);
        } else {
            try {
                // The cache directory is cleared on the way out. A file that cannot be deleted
                // does not keep the activity open.
                deleteDir(getApplicationContext().getCacheDir());
            } catch (Exception e) {
                Log.e("FileException", e.toString());
            }
            super.onBackPressed();
        }
    }

    /**
     * Deletes a file or a directory tree depth first and returns true if everything was removed.
     * It stops at the first entry that cannot be deleted and leaves the rest. A null path, or one
     * that is neither a file nor a directory, returns false.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // requireNonNull throws if the listing fails, and onBackPressed catches that
            // exception.
            for (int i = 0; i < Objects.requireNonNull(children).length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            // A directory can be deleted once its children are gone.
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Registers the POST_NOTIFICATIONS request. The result is only logged: granted, denied with a
     * rationale suggested, or denied without one.
     */
    private void setNotificationPermissionLauncher() {
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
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
     * Only consulted on API 33 and above. Below API 24 (N) it reports false.
     */
    private boolean isNotificationPermissionGranted() {
        // Reads whether notifications are enabled for the app as a whole.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled();
        }
        return false;
    }

    /**
     * Lists the selected day's apps, each with its name, formatted usage, icon and a bar showing
     * its share of usage_sum. The bar colour comes from colorArray by adapter position.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private List<NetworkDataUsageRoom> mData;
        /**
         * Six colours repeat in order, and position i takes entry i.
         */
        int[] colorArray = {
                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),

                Color.parseColor("#FF49E4"),
                Color.parseColor("#DE49FF"),
                Color.parseColor("#A149FF"),
                Color.parseColor("#6449FF"),
                Color.parseColor("#496AFF"),
                Color.parseColor("#4989FF"),
        };


        MyAdapter() {
            mData = new ArrayList<>();
        }

        /**
         * Keeps the given list as the backing data and redraws every row.
         */
        void updateData(List<NetworkDataUsageRoom> data) {
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * Returns null for a position beyond the list.
         */
        NetworkDataUsageRoom getItemInfoByPosition(int position) {
            if (mData.size() > position) {
                return mData.get(position);
            }
            return null;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;
            // The row layout follows the dark_mode preference at the time the row is created.
            if (sharedPreferences.getBoolean("dark_mode", false)) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_item_list, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
            }
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final NetworkDataUsageRoom item = getItemInfoByPosition(position);

            // Rows with no app name are labelled as tethering and hotspot traffic.
            if (item.mAppName != null) {
                holder.mName.setText(item.mAppName);
            } else {
                holder.mName.setText("Tethering & Portable Hotspot");
            }


            String usage = Formatter.formatFileSize(MobileDataActivity.this, item.mDataUsage);
            holder.mUsage.setText(usage);

            // Uses the tint at the row's position. A position beyond the array, or NO_POSITION,
            // leaves the recycled view's old tint.
            for (int i = 0; i < colorArray.length; i++) {
                if (holder.getAdapterPosition() == i) {
                    holder.mProgress.setProgressTintList(ColorStateList.valueOf(colorArray[i]));
                }
            }
            try {
                // The bar shows this app's share of the summed positive usage. For 300 MB and 100
                // MB the bars read 75 and 25. A zero usage_sum throws here, and the bar keeps
                // its previous progress.
                long percent = (item.mDataUsage * 100) / usage_sum;
                holder.mProgress.setProgress((int) percent);
            } catch (ArithmeticException e) {
                Log.d("ArithmeticException", e.toString());
            }
            // The package's icon is loaded through Glide with all disk caching enabled and a
            // cross-fade.
            RequestBuilder<Drawable> requestBuilder = Glide
                    .with(MobileDataActivity.this)
                    .load(AppUtil.getPackageIcon(MobileDataActivity.this, item.mPackageName))
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            requestBuilder.transition(new DrawableTransitionOptions().crossFade());
            requestBuilder.into(holder.mIcon);
            holder.setOnClickListener(item);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            private final TextView mName;
            private final TextView mUsage;
            private final ImageView mIcon;
            private final ProgressBar mProgress;

            /**
             * Looks up the four row views once, and registers the holder to build the row's
             * context menu.
             */
            MyViewHolder(View itemView) {
                super(itemView);
                mName = itemView.findViewById(R.id.app_name);
                mUsage = itemView.findViewById(R.id.app_usage);
                mIcon = itemView.findViewById(R.id.app_image);
                mProgress = itemView.findViewById(R.id.progressBar);
                itemView.setOnCreateContextMenuListener(this);
            }

            void setOnClickListener(final NetworkDataUsageRoom item) {

            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            }
        }
    }
}
