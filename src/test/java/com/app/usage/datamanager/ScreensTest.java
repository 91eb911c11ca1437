/*
 * Drives the mobile data and Wi-Fi screens over sixteen days of generated usage and compares what
 * they show with totals worked out here. total gives the expected bytes for a day or a range, and
 * rows and list turn the expected and the shown app lists into comparable strings. checkOpened,
 * checkDay and walk check the date, totals, donut, bar chart and list as a user steps through days
 * and weeks. The tests also cover the buttons, Back handling, the blog link, a week with no usage,
 * and the dark theme read from preferences.
 */
package com.app.usage.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.futured.donut.DonutProgressView;
import app.futured.donut.DonutSection;

import com.app.usage.datamanager.ui.InAppPurchase;
import com.app.usage.datamanager.ui.MobileDataActivity;
import com.app.usage.datamanager.ui.SettingsActivity;
import com.app.usage.datamanager.ui.WifiActivity;
import com.app.usage.datamanager.util.LocaleHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;

public class ScreensTest extends AppTestBase {
    /**
     * The number of days with generated usage and the number of bars first drawn. walk expects 21
     * bars once it pages into the third week.
     */
    private static final int DAYS = 16;
    /**
     * Name expected for uid 1 on today's mobile list.
     */
    private static final String HOTSPOT = "Tethering & Portable Hotspot";

    /** Usage on days 0..15: none on day 10, no mobile data on day 3, no Wi-Fi on day 5; today several apps and uid 1. */
    @Override
    protected Device device() {
        // Base lines for today: City Maps on mobile, and uid 1 on both mobile and Wi-Fi.
        List<String> lines = new ArrayList<>(List.of("app 10101 com.example.video Video Player",
                "app 10102 com.example.maps City Maps", "usage 0 mobile 10102 500000 500000",
                "usage 0 mobile 1 200000 0", "usage 0 wifi 1 300000 0"));
        for (int d = 0; d < DAYS; d++) {
            if (d == 10) continue;
            // Day d gives Video Player (d + 2) * 1000000 bytes on mobile and City Maps (d + 3) *
            // 2000000 on Wi-Fi. For example, day 4 gives 6000000 and 14000000.
            if (d != 3) lines.add("usage " + d + " mobile 10101 " + (d + 2) * 1000000L + " 0");
            if (d != 5) lines.add("usage " + d + " wifi 10102 " + (d + 3) * 2000000L + " 0");
        }
        return Device.of(lines.toArray(new String[0]));
    }

    /**
     * Mirrors device(). For example, total(false, 0) = 2000000 + 1200000 (City Maps 1000000 plus
     * uid 1 200000) = 3200000, and total(true, 0) = 6000000 + 300000 = 6300000. total(false, 3),
     * total(true, 5), day 10 and every day from 16 on are 0.
     */
    private static long total(boolean wifi, int d) {
        if (d >= DAYS || d == 10) return 0;
        return wifi ? (d == 5 ? 0 : (d + 3) * 2000000L) + (d == 0 ? 300000 : 0)
                : (d == 3 ? 0 : (d + 2) * 1000000L) + (d == 0 ? 1200000 : 0);
    }

    /**
     * The range is inclusive, so total(wifi, 0, 6) is the current week.
     */
    private static long total(boolean wifi, int from, int to) {
        long sum = 0;
        for (int d = from; d <= to; d++) sum += total(wifi, d);
        return sum;
    }

    private String size(long bytes) {
        return Formatter.formatFileSize(app, bytes);
    }

    /**
     * Uses the app's LocaleHelper with the same pattern as the screen, so the text can be compared
     * with the date label.
     */
    private String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return LocaleHelper.formatDateCustom(app, c.getTimeInMillis(), "EEE, MMM d");
    }

    private static String text(Activity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity s, int id) {
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the main clock 50 ms per pass so delayed UI updates run while the test waits.
     */
    private static void until(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The list as shown: "empty", or one "name|size|share|icon;" per row. */
    private static String list(Activity s) {
        // A visible empty-state view reads as "empty"; otherwise the rows laid out as children of
        // the list are read. The last field records whether an icon was set.
        if (shown(s, R.id.no_list)) return "empty";
        RecyclerView rows = s.findViewById(R.id.list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            out.append(((TextView) row.findViewById(R.id.app_name)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.app_usage)).getText()).append('|')
                    .append(((ProgressBar) row.findViewById(R.id.progressBar)).getProgress()).append('|')
                    .append(((ImageView) row.findViewById(R.id.app_image)).getDrawable() != null).append(';');
        }
        return out.toString();
    }

    /**
     * On timeout, assertEquals repeats the comparison, so the failure shows the expected list text
     * against the actual one rather than just a timeout.
     */
    private static void awaitList(String expected, Activity s) {
        try {
            until(() -> expected.equals(list(s)));
        } catch (AssertionError timedOut) {
            assertEquals(expected, list(s));
        }
    }

    private String row(String name, long bytes, long dayTotal) {
        // The share is an integer percent of the day total. For example, Video Player on today's
        // mobile list gives 2000000 * 100 / 3200000 = 62.
        return name + "|" + size(bytes) + "|" + bytes * 100 / dayTotal + "|true;";
    }

    /** The list expected for a day. */
    private String rows(boolean wifi, int d) {
        long all = total(wifi, d);
        if (d == 0) {
            // Today on Wi-Fi: City Maps 6000000 (95 percent of 6300000) and uid 1, shown as
            // unknown, 300000 (4 percent). On mobile: Video Player, City Maps, and uid 1 shown
            // under the hotspot name.
            return wifi ? row("City Maps", 6000000, all) + row(app.getString(R.string.unknown), 300000, all)
                    : row("Video Player", 2000000, all) + row("City Maps", 1000000, all) + row(HOTSPOT, 200000, all);
        }
        // Any other day has a single app taking the whole day at 100 percent. A day without usage
        // shows the empty view.
        return all == 0 ? "empty" : row(wifi ? "City Maps" : "Video Player", all, all);
    }

    private static BarChart chart(Activity s) {
        return s.findViewById(R.id.dailychart);
    }

    private static float highlighted(Activity s) {
        // X of the first highlighted bar. Bar x shows the day DAYS - 1 - x ago, so today is the
        // last bar.
        return chart(s).getHighlighted()[0].getX();
    }

    /** Totals, donut, bars with today last and highlighted, and today's list. */
    private void checkOpened(Activity s, boolean wifi) {
        long week = total(wifi, 0, 6);
        assertEquals(size(week), text(s, wifi ? R.id.weekly_wifi_usage : R.id.weekly_mobile_usage));
        assertEquals(app.getString(R.string.this_week, size(week)), text(s, R.id.usage_week));
        assertEquals(size(total(wifi, 0)), text(s, wifi ? R.id.daily_wifi_usage : R.id.daily_mobile_usage));
        assertEquals(size(total(wifi, 0)), text(s, R.id.usage));
        assertEquals(day(0), text(s, R.id.datetext));
        DonutProgressView donut = s.findViewById(R.id.donut_view);
        // Sizes are converted to GiB: the arcs must add up to the week's usage, and the cap must
        // be that amount plus 2.5.
        float gib = (float) (week / (1024 * 1024 * 1024.0));
        assertEquals(gib + 2.5f, donut.getCap(), 1e-6);
        float arcs = 0;
        for (DonutSection section : donut.getData()) arcs += section.getAmount();
        assertEquals(gib, arcs, 1e-6);
        IBarDataSet bars = chart(s).getData().getDataSetByIndex(0);
        // Bars run oldest first: entry x holds the total for day DAYS - 1 - x. Entry 15 is today,
        // and day 10's bar is 0.
        assertEquals(DAYS, bars.getEntryCount());
        for (int x = 0; x < DAYS; x++) {
            assertEquals(total(wifi, DAYS - 1 - x), bars.getEntryForIndex(x).getY(), 0);
        }
        assertEquals(DAYS - 1, highlighted(s), 0);
        // The window starts half a bar before x 9 and shows the seven bars from 9 to 15, which is
        // today's week.
        assertEquals(DAYS - 7.5f, chart(s).getLowestVisibleX(), 0);
        awaitList(rows(wifi, 0), s);
        // On today there is no later day to step to, while earlier days exist.
        assertFalse(shown(s, R.id.nextdatebtn));
        assertTrue(shown(s, R.id.previousdatebtn));
        assertFalse(shown(s, R.id.adCard));
        // Opening the screen is expected to ask for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Links, the collapsing bar and back. */
    private void checkButtons(Activity s) {
        // Both the settings link and the subscription link start their screens. The subscription
        // link is shown because the test stored subscriptionActivityCall as true.
        s.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(s, R.id.show_iap));
        s.findViewById(R.id.show_iap).performClick();
        assertEquals(InAppPurchase.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        AppBarLayout bar = s.findViewById(R.id.appBarLayout);
        // Collapsing the app bar without animation is expected to reveal the linear view.
        bar.setExpanded(false, false);
        until(() -> shown(s, R.id.linear));
        // While the bar is collapsed, the first Back only expands it again and the screen stays
        // open.
        s.onBackPressed();
        until(() -> !shown(s, R.id.linear));
        assertFalse(s.isFinishing());
        // A directory put in the cache must be gone once the second Back finishes the screen.
        File cached = new File(s.getCacheDir(), "image");
        assertTrue(cached.mkdirs());
        s.onBackPressed();
        assertTrue(s.isFinishing());
        assertFalse(cached.exists());
    }

    private Intent clickStats(Activity s, int link, Class<?> expected) {
        // A stats link replaces this screen: it finishes as the other one starts.
        s.findViewById(link).performClick();
        assertTrue(s.isFinishing());
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private List<WorkInfo> worker() throws Exception {
        // The daily notification work is kept as unique work under this name. The tests expect
        // exactly one entry.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("notificationWorker").get();
    }

    @Test
    public void mobileDataScreenShowsStoredUsageAndItsButtonsWork() throws Exception {
        // Notifications are switched off in the shadow NotificationManager for this test.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Intent intent = runSplash();
        // Stored after the splash and before the screen opens, so the screen reads true and shows
        // the subscription link that checkButtons clicks.
        app.getSharedPreferences("remote", 0).edit().putBoolean("subscriptionActivityCall", true).commit();
        MobileDataActivity s = open(MobileDataActivity.class, intent);
        checkOpened(s, false);
        s.findViewById(R.id.show_blogs).performClick();
        Intent blog = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        // The blog link resolves to the app's own SettingsActivity, which handles such links, as
        // SettingsTest.webLinkShowsInSheetAndBackClosesItFirst also shows.
        assertEquals(SettingsActivity.class.getName(), blog.resolveActivity(app.getPackageManager()).getClassName());
        assertEquals(1, worker().size());
        checkButtons(s);
    }

    @Test
    public void wifiScreenOpensFromTheMobileLinkAndShowsStoredWifiUsage() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Intent intent = runSplash();
        app.getSharedPreferences("remote", 0).edit().putBoolean("subscriptionActivityCall", true).commit();
        MobileDataActivity mobile = open(MobileDataActivity.class, intent);
        // Recorded before the Wi-Fi screen opens, so the check below can show that its schedule
        // was kept rather than replaced.
        List<WorkInfo> scheduled = worker();
        WifiActivity s = open(WifiActivity.class, clickStats(mobile, R.id.show_wifi_statistics, WifiActivity.class));
        checkOpened(s, true);
        s.findViewById(R.id.show_blogs).performClick();
        // With no activity that handles https links, the Wi-Fi screen's blog link shows this toast
        // instead of starting anything.
        assertEquals(app.getString(R.string.no_application_found), ShadowToast.getTextOfLatestToast());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // An https VIEW filter on the added activity gives the link a target. The second click
        // then starts a VIEW intent.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        s.findViewById(R.id.show_blogs).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());
        assertEquals(scheduled.get(0).getId(), worker().get(0).getId());
        assertEquals(1, worker().size());
        checkButtons(s);
    }

    /** Steps back to the oldest day and forward to today, paging week by week, and taps bars. */
    private void walk(Activity s, boolean wifi) {
        // Waits until the first list has been drawn before tapping.
        until(() -> !list(s).isEmpty());
        // Bar 11 is day 4, inside the visible week. Tapping it selects that day and brings up the
        // next button.
        chart(s).highlightValue(new Highlight(DAYS - 1 - 4, 0, 0), true);
        checkDay(s, wifi, 4, DAYS, 6);
        assertTrue(shown(s, R.id.nextdatebtn));
        // Bar 5 is day 10, which lies outside the visible week and has no usage. The test expects
        // day 4 to stay selected.
        chart(s).highlightValue(new Highlight(DAYS - 1 - 10, 0, 0), true);
        checkDay(s, wifi, 4, DAYS, 6);

        int bars = DAYS;
        // Previous steps from day 4 through days 5 to 20. Day 7 enters last week. Day 14 goes past
        // the sixteen days loaded, so the chart grows to 21 bars and the week label switches to a
        // dated range, day(20) - day(14). Stepping stops at day 20, where the previous button is
        // hidden.
        for (int d = 5; ; d++) {
            s.findViewById(R.id.previousdatebtn).performClick();
            if (d == 7) {
                assertEquals(app.getString(R.string.last_week, size(total(wifi, 7, 13))), text(s, R.id.usage_week));
            } else if (d == 14) {
                bars = 21;
                assertEquals(app.getString(R.string.usage_with_date, size(total(wifi, 14, 20)),
                        day(20) + " - " + day(14)), text(s, R.id.usage_week));
            }
            // oldestVisible is the oldest day of the week that holds d: 6, 13 or 20.
            checkDay(s, wifi, d, bars, d > 13 ? 20 : d > 6 ? 13 : 6);
            if (d == 20) break;
            assertTrue("previous at " + d, shown(s, R.id.previousdatebtn));
        }
        assertFalse(shown(s, R.id.previousdatebtn));
        assertEquals(bars, chart(s).getData().getDataSetByIndex(0).getEntryCount());
        // With 21 bars, x 5 is day 21 - 1 - 5 = 15, the oldest day with usage.
        assertEquals(total(wifi, 15), chart(s).getData().getDataSetByIndex(0).getEntryForXValue(5).getY(), 0);

        // Next steps back to today. The bar count stays at 21, and the next button is hidden only
        // on day 0.
        for (int d = 19; d >= 0; d--) {
            s.findViewById(R.id.nextdatebtn).performClick();
            if (d == 13) {
                assertEquals(app.getString(R.string.last_week, size(total(wifi, 7, 13))), text(s, R.id.usage_week));
            } else if (d == 6) {
                assertEquals(app.getString(R.string.this_week, size(total(wifi, 0, 6))), text(s, R.id.usage_week));
            }
            checkDay(s, wifi, d, bars, d > 13 ? 20 : d > 6 ? 13 : 6);
            assertTrue(shown(s, R.id.previousdatebtn));
            assertEquals("next at " + d, d > 0, shown(s, R.id.nextdatebtn));
        }
    }

    /** The day's date, total, highlighted bar inside the visible week, and its list. */
    private void checkDay(Activity s, boolean wifi, int d, int bars, int oldestVisible) {
        long dayTotal = total(wifi, d);
        assertEquals(day(d), text(s, R.id.datetext));
        assertEquals("day " + d, dayTotal == 0 ? app.getString(R.string.no_usage) : size(dayTotal), text(s, R.id.usage));
        // The highlighted x is bars - 1 - d; for example, day 8 with 16 bars is x 7. The window
        // starts half a bar before x bars - 1 - oldestVisible, so last week with 16 bars gives 16
        // - 1 - 13 - 0.5 = 1.5.
        assertEquals(bars - 1 - d, highlighted(s), 0);
        assertEquals(bars - 1 - oldestVisible - 0.5f, chart(s).getLowestVisibleX(), 0);
        awaitList(rows(wifi, d), s);
    }

    @Test
    public void daysAndWeeksAreSteppedOnBothScreens() {
        MobileDataActivity mobile = open(MobileDataActivity.class, runSplash());
        walk(mobile, false);
        // Runs the same walk on the Wi-Fi screen, reached through the mobile screen's link.
        walk(open(WifiActivity.class, clickStats(mobile, R.id.show_wifi_statistics, WifiActivity.class)), true);
    }

    /** Steps back to a week without usage and forward to it again; then Back leaves though the cache keeps a file. */
    private void checkEmptyWeek(Activity s) throws Exception {
        until(() -> !list(s).isEmpty());
        String none = app.getString(R.string.no_usage);
        // Fourteen steps back reach day 14. At day 7 the week label already reads no usage, since
        // days 7 to 13 have none here.
        for (int d = 1; d <= 14; d++) {
            s.findViewById(R.id.previousdatebtn).performClick();
            if (d == 7) assertEquals(none, text(s, R.id.usage_week));
        }
        // Stepping forward to day 13 stays in that empty week, and the label stays the same.
        s.findViewById(R.id.nextdatebtn).performClick();
        assertEquals(none, text(s, R.id.usage_week));
        ((AppBarLayout) s.findViewById(R.id.appBarLayout)).setExpanded(false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(s, R.id.linear));
        s.onBackPressed();
        assertFalse(s.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A symbolic link in the cache whose target does not exist. The next Back must finish the
        // screen regardless.
        Path moved = Files.createSymbolicLink(new File(s.getCacheDir(), "moved").toPath(), Path.of("gone"));
        s.onBackPressed();
        assertTrue(s.isFinishing());
        // The test removes the link itself afterwards.
        Files.delete(moved);
    }

    @Test
    public void weekWithoutUsageSaysSoAndBackLeavesDespiteUndeletableCache() throws Exception {
        // Usage only today and 15 days ago. The empty-week checks rely on this being the device's
        // only usage.
        Device.of("usage 0 mobile 10101 3000000 0", "usage 0 wifi 10101 3000000 0",
                "usage 15 mobile 10101 5000000 0", "usage 15 wifi 10101 5000000 0").install(app);
        MobileDataActivity mobile = open(MobileDataActivity.class, runSplash());
        checkEmptyWeek(mobile);
        checkEmptyWeek(open(WifiActivity.class, clickStats(mobile, R.id.show_wifi_statistics, WifiActivity.class)));
    }

    @Test
    public void darkModeUsesTheDarkLayoutsAndStoredFalseHidesSubscription() {
        Intent intent = runSplash();
        // Stored before the screens open, so both read dark mode on and the subscription link off.
        app.getSharedPreferences("remote", 0).edit().putBoolean("dark_mode", true)
                .putBoolean("subscriptionActivityCall", false).commit();
        MobileDataActivity mobile = open(MobileDataActivity.class, intent);
        WifiActivity wifi = open(WifiActivity.class, clickStats(mobile, R.id.show_wifi_statistics, WifiActivity.class));
        // Going back to mobile finishes the Wi-Fi screen; both screens are checked afterwards.
        clickStats(wifi, R.id.show_mobile_statistics, MobileDataActivity.class);
        int dark = app.getColor(R.color.dark_background);
        for (Activity s : new Activity[] {mobile, wifi}) {
            assertFalse(shown(s, R.id.show_iap));
            View root = ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
            // The theme shows both in the content root's background and in the first list row's
            // background.
            assertEquals(dark, ((ColorDrawable) root.getBackground()).getColor());
            until(() -> !list(s).isEmpty());
            View row = ((RecyclerView) s.findViewById(R.id.list)).getChildAt(0);
            assertEquals(dark, ((ColorDrawable) row.getBackground()).getColor());
        }
    }
}
