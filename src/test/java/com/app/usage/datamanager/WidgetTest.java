/*
 * Checks WidgetProvider: an update broadcast for widget id 42 makes it collect usage into the
 * database and render today's date and totals, which text reads back from the view the shadow
 * holds for that id. WidgetHost routes provider-wide updates to the bound ids so that this view is
 * filled. day and row build dates and rows in the app's dd/MM/yyyy form, so tests can seed the
 * database and compare its contents through stored.
 */
package com.app.usage.datamanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.room.NetworkDataUsageRoom;
import com.app.usage.datamanager.ui.SplashScreen;
import com.app.usage.datamanager.widget.WidgetProvider;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.Device;

@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends AppTestBase {

    /** The home screen's part, which Robolectric lacks: an update by provider reaches its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload with every id bound to the provider, so
            // getViewFor(42) sees the views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    static NetworkDataUsageRoom row(int daysAgo, String type, long bytes) {
        NetworkDataUsageRoom row = new NetworkDataUsageRoom();
        row.mDate = day(daysAgo);
        // Local midnight of that day in epoch milliseconds, the same start time the app stores for
        // a day's rows.
        row.mStartTime = LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        row.mType = type;
        row.mDataUsage = bytes;
        return row;
    }

    private String text(int view) {
        // Reads from the view Robolectric keeps for widget id 42; it is null until the provider
        // has updated that id.
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(42).findViewById(view)).getText().toString();
    }

    private void update() {
        ComponentName provider = new ComponentName(app, WidgetProvider.class);
        // The id must be bound to the provider before the broadcast, or provider-wide updates
        // reach no widget.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(42, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {42}));
        String today = WidgetProvider.getDate(System.currentTimeMillis(), "d");
        // The update finishes asynchronously, so the test waits until the rendered day of month
        // matches today before trusting the other texts.
        waitUntil(() -> shadowOf(AppWidgetManager.getInstance(app)).getViewFor(42) != null
                && text(R.id.current_date).equals(today));
        assertEquals(WidgetProvider.getDate(System.currentTimeMillis(), "MMM"), text(R.id.current_month));
    }

    private List<String> stored() {
        return DatabaseClient.getInstance(app).getAppDatabase().usageDao().getAllEvents().stream()
                .map(r -> r.mDate + " " + r.mType + " " + r.mDataUsage).sorted().collect(Collectors.toList());
    }

    @Test
    public void updateBroadcastCollectsTwentyDaysAndShowsTodaysTotals() {
        update();
        assertEquals(Formatter.formatFileSize(app, 10000000), text(R.id.wifi_usage_tv));
        assertEquals(Formatter.formatFileSize(app, 5200000), text(R.id.mobile_data_usage_tv));
        assertEquals(7, stored().size());
        // The stored usage for day 9 is one mobile_data row of 7000000 bytes.
        assertEquals(day(9) + " mobile_data 7000000", stored().stream().filter(r -> r.startsWith(day(9))).findFirst().get());

        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(42).performClick();
        // A tap on the widget opens the splash.
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterUpdateRecollectsFromDayBeforeLastUpdateAndShowsDashWithoutUsage() {
        // The freshly installed device replaces the default usage for this test only.
        Device.of("usage 0 wifi 10101 400000 0", "usage 3 mobile 10101 6000 0", "usage 4 wifi 10101 7000 0",
                "usage 5 wifi 10101 9000 0").install(app);
        DatabaseClient.getInstance(app).getAppDatabase().usageDao()
                .addEventList(List.of(row(3, "mobile_data", 1), row(10, "wifi", 5)));
        update();
        assertEquals(Formatter.formatFileSize(app, 400000), text(R.id.wifi_usage_tv));
        // With no mobile usage today the widget shows a dash instead of a size.
        assertEquals("-", text(R.id.mobile_data_usage_tv));
        // Day 10 keeps its seeded 5 bytes, day 3's seeded byte becomes 6000, day 4 is collected
        // and day 5 lies outside the range, so it is never stored.
        assertEquals(Stream.of(day(10) + " wifi 5", day(0) + " wifi 400000", day(3) + " mobile_data 6000",
                day(4) + " wifi 7000").sorted().collect(Collectors.toList()), stored());
    }
}
