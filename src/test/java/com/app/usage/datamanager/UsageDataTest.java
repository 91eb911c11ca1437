/*
 * Checks how the splash copies per-app network usage from the stub Device into the Room database,
 * and how the DAO answers queries over it. The device lines declare apps by uid and usage entries
 * as days ago, network, uid and two byte counts, which end up stored added together. startApp runs
 * the splash until it finishes, and sum reads one local day's stored total for a type through day.
 * Tests cover the first twenty-day collection, partial recollection on later starts, day counting
 * across a daylight-saving change, and the DAO's ordering, grouping and deletion.
 */
package com.app.usage.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;

import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.room.NetworkDataUsageRoom;
import com.app.usage.datamanager.room.UsageDao;
import com.app.usage.datamanager.ui.SplashScreen;
import com.app.usage.datamanager.widget.WidgetProvider;
import com.app.usage.datamanager.worker.NotificationWorkManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Device;

public class UsageDataTest extends AppTestBase {
    /**
     * Day 20 lies just outside the collected range, and uid 1 belongs to no declared app, so its
     * row keeps null name and package.
     */
    private final Device device = Device.of(
            "app 10101 com.example.video Video Player",
            "app 10102 com.example.maps City Maps",
            "usage 0 mobile 10101 3000000 1000000",
            "usage 0 mobile 10102 500000 500000",
            "usage 0 mobile 1 200000 0",
            "usage 0 wifi 10101 8000000 2000000",
            "usage 0 wifi 10101 400000 100000",
            "usage 1 mobile 10102 2000000 0",
            "usage 1 wifi 10102 1000000 0",
            "usage 19 mobile 10101 7000000 0",
            "usage 20 mobile 10101 9000000 0");

    @Override
    protected Device device() {
        return device;
    }

    private UsageDao dao() {
        return DatabaseClient.getInstance(app).getAppDatabase().usageDao();
    }

    /**
     * Local midnight of the given day, matching the start time the app stores on each row, so
     * equal bounds select one day.
     */
    private static long day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private Long sum(int daysAgo, String type) {
        // getTotalusage takes the earlier bound first and includes both ends; it returns null
        // rather than 0 when no row matches.
        return dao().getTotalusage(day(daysAgo), day(daysAgo), type);
    }

    private ProgressBar startApp() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Polling with 100 ms idles runs the splash's posted collection steps until it finishes
        // itself.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        // The finished splash's progress bar should read 100 once collection is complete.
        return splash.findViewById(R.id.horizontal_progress);
    }

    private void assertNoDuplicates() {
        // A row is keyed by date, type and package; two wifi entries for uid 10101 today must end
        // up as one row.
        List<String> keys = dao().getAllEvents().stream()
                .map(r -> r.mDate + " " + r.mType + " " + r.mPackageName).collect(Collectors.toList());
        assertEquals(keys.size(), keys.stream().distinct().count());
    }

    @Test
    public void firstStartStoresTwentyDaysOfUsagePerAppDayAndType() {
        assertEquals(100, startApp().getProgress());

        // Day 0 mobile total: 3000000+1000000 + 500000+500000 + 200000 = 5200000, with both byte
        // counts added.
        assertEquals(Long.valueOf(5200000), sum(0, "mobile_data"));
        assertEquals(Long.valueOf(10500000), sum(0, "wifi"));
        assertEquals(Long.valueOf(2000000), sum(1, "mobile_data"));
        assertEquals(Long.valueOf(1000000), sum(1, "wifi"));
        assertEquals(Long.valueOf(7000000), sum(19, "mobile_data"));
        // Day 20 is not collected, so only days 0 to 19 count as the twenty days.
        assertNull(sum(20, "mobile_data"));
        // Seven rows: three mobile and one wifi for today, one of each type for yesterday, and one
        // mobile for day 19.
        assertEquals(7, dao().getAllEvents().size());
        assertNoDuplicates();

        List<NetworkDataUsageRoom> today = dao().getTotalUsageList(day(0), day(0), "mobile_data");
        // Rows come back by usage, largest first: 4000000, 1000000, then 200000 for the unnamed
        // uid.
        assertEquals(Arrays.asList("Video Player", "City Maps", null),
                today.stream().map(r -> r.mAppName).collect(Collectors.toList()));
        assertEquals(Arrays.asList("com.example.video", "com.example.maps", null),
                today.stream().map(r -> r.mPackageName).collect(Collectors.toList()));
        assertEquals(SplashScreen.getDate(day(0), "dd/MM/yyyy"), today.get(0).mDate);
    }

    @Test
    public void laterStartRecollectsLastDayAndDayBeforeThroughToday() {
        startApp();
        device.addUsage(0, "mobile", 10102, 300000, 0);
        device.addUsage(1, "wifi", 10101, 50000, 0);
        device.addUsage(2, "wifi", 10101, 70000, 0);

        // The last stored day is today, so this start recollects yesterday and today only.
        assertEquals(100, startApp().getProgress());

        // Today's mobile total gains the new 300000 (5200000 + 300000), and yesterday's wifi gains
        // 50000 to 1050000.
        assertEquals(Long.valueOf(5500000), sum(0, "mobile_data"));
        assertEquals(Long.valueOf(10500000), sum(0, "wifi"));
        assertEquals(Long.valueOf(1050000), sum(1, "wifi"));
        // Day 2 lies before the recollected range, so its new usage is never read.
        assertNull(sum(2, "wifi"));
        assertEquals(Long.valueOf(7000000), sum(19, "mobile_data"));
        // Eight rows: the earlier seven plus a new day-1 wifi row for uid 10101; today's extra
        // usage for 10102 replaces its existing row.
        assertEquals(8, dao().getAllEvents().size());
        assertNoDuplicates();
    }

    @Test
    public void startAfterDaysAwayRecollectsFromTheDayBeforeTheLastStoredDay() {
        // Seeded one-byte rows make the latest stored day day 3, so recollection starts at day 4.
        dao().addEventList(Arrays.asList(row(day(5), "wifi", "a", 1), row(day(4), "wifi", "a", 1),
                row(day(3), "wifi", "a", 1)));
        device.addUsage(4, "wifi", 10102, 600000, 0);
        device.addUsage(5, "wifi", 10102, 800000, 0);

        startApp();

        // Day 5 is before the range, so its seeded byte stays and the device's 800000 is ignored.
        assertEquals(Long.valueOf(1), sum(5, "wifi"));
        // The recollected day is 600000, not 600001, so that day's stored rows are replaced rather
        // than added to.
        assertEquals(Long.valueOf(600000), sum(4, "wifi"));
        // Day 3's seeded row is gone and the device has nothing for it, so the day is empty.
        assertNull(sum(3, "wifi"));
        assertEquals(Long.valueOf(1000000), sum(1, "wifi"));
        assertEquals(Long.valueOf(5200000), sum(0, "mobile_data"));
        // Day 19 is outside this shorter range and was never stored.
        assertNull(sum(19, "mobile_data"));
        assertNoDuplicates();
    }

    /**
     * Builds a row in the app's own storage form: start time plus its dd/MM/yyyy date string, with
     * the package doubling as the app name.
     */
    private static NetworkDataUsageRoom row(long start, String type, String pkg, long bytes) {
        NetworkDataUsageRoom r = new NetworkDataUsageRoom();
        r.mStartTime = start;
        r.mDate = SplashScreen.getDate(start, "dd/MM/yyyy");
        r.mType = type;
        r.mPackageName = pkg;
        r.mAppName = pkg;
        r.mDataUsage = bytes;
        return r;
    }

    @Test
    public void dayCountsHoldAcrossADaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is process-wide, so it is restored in finally to keep other tests on
        // the usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 9 March 2025 had 23 hours there.
            assertEquals(2, SplashScreen.nDays_Between_Dates("08/03/2025", "10/03/2025"));
            assertEquals(2, WidgetProvider.nDays_Between_Dates("08/03/2025", "10/03/2025"));
            assertEquals(2, NotificationWorkManager.nDays_Between_Dates("08/03/2025", "10/03/2025"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void daoSumsOrdersAndGroupsByDay() {
        // An empty table reports 0 as the last updated time.
        assertEquals(0, dao().getlastdataupdated());
        dao().addEventList(Arrays.asList(
                row(day(1), "mobile_data", "a", 100), row(day(1), "mobile_data", "b", 300),
                row(day(1), "mobile_data", null, 200), row(day(1), "wifi", "a", 50),
                row(day(3), "wifi", "a", 70)));

        // The latest start time wins: day 1 is later than day 3.
        assertEquals(day(1), dao().getlastdataupdated());
        assertNull(dao().getTotalusage(day(2), day(2), "mobile_data"));
        assertNull(dao().getTotalusage(day(3), day(3), "mobile_data"));
        // The range from day 3 to day 1 holds only day 1's mobile rows: 100 + 300 + 200 = 600.
        assertEquals(Long.valueOf(600), dao().getTotalusage(day(3), day(1), "mobile_data"));
        // The null-package row still counts and sorts by bytes between the other two.
        assertEquals(Arrays.asList(300L, 200L, 100L), dao().getTotalUsageList(day(1), day(1), "mobile_data")
                .stream().map(r -> r.mDataUsage).collect(Collectors.toList()));

        List<NetworkDataUsageRoom> chart = dao().getDailyUsageForChart("mobile_data");
        // The chart runs oldest first from day 3 to today, with one entry per day; day 3 holds
        // only a wifi row and day 2 none, so both show 0 for mobile.
        assertEquals(Arrays.asList(day(3), day(2), day(1), day(0)),
                chart.stream().map(r -> r.mStartTime).collect(Collectors.toList()));
        assertEquals(Arrays.asList(0L, 0L, 600L, 0L), chart.stream().map(r -> r.mDataUsage).collect(Collectors.toList()));

        // Deleting by date string removes all four day-1 rows at once, leaving the day-3 row as
        // the latest.
        dao().delete_data(SplashScreen.getDate(day(1), "dd/MM/yyyy"));
        assertEquals(day(3), dao().getlastdataupdated());
        assertEquals(1, dao().getAllEvents().size());
    }
}
