/*
 * Runs the notification worker through WorkManager against the DEVICE usage plus two stored
 * history rows, then checks the posted notification: its channel, its four lines of daily and
 * weekly totals, and that it opens the splash. It also covers a retry when the notification
 * permission is denied, a failure when the user is shut down, and a failure on a device with a
 * single mobile usage line. run is public and static so other tests can enqueue work the same way.
 */
package com.app.usage.datamanager;

import static com.app.usage.datamanager.WidgetTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Process;
import android.os.UserManager;
import android.text.format.Formatter;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.ui.SplashScreen;
import com.app.usage.datamanager.worker.NotificationWorkManager;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

import stubs.Device;

public class DailyNotificationTest extends AppTestBase {
    /**
     * Runs after AppTestBase.setUpDevice, so the rows land in the freshly reset database. The day
     * 3 mobile row feeds the weekly mobile total expected below.
     */
    @Before
    public void storeHistory() {
        DatabaseClient.getInstance(app).getAppDatabase().usageDao()
                .addEventList(List.of(row(0, "wifi", 1), row(3, "mobile_data", 1000)));
    }

    /** Enqueues the request as the app does and waits until its WorkInfo satisfies done. */
    public static WorkInfo run(OneTimeWorkRequest request, Predicate<WorkInfo> done) {
        // The result leaves the lambda through a one-element array, because a lambda cannot assign
        // a local.
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        work.enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        waitUntil(() -> {
            try {
                // get() blocks until the current WorkInfo is available. A failure here ends the
                // test instead of looping on.
                info[0] = work.getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return done.test(info[0]);
        });
        return info[0];
    }

    private static WorkInfo.State runWorker() {
        // Waits for any finished state, so the caller sees SUCCEEDED or FAILED.
        return run(OneTimeWorkRequest.from(NotificationWorkManager.class), i -> i.getState().isFinished()).getState();
    }

    private Notification posted() {
        // 111 is the notification id the test expects the worker to use. The result is null when
        // nothing was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(111);
    }

    /**
     * One body line: the label, a colon, the formatted size and a newline.
     */
    private String line(int label, long bytes) {
        return app.getString(label) + ": " + Formatter.formatFileSize(app, bytes) + "\n";
    }

    @Test
    public void workerRefreshesUsageAndPostsDailyAndWeeklyTotals() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());

        Notification n = posted();
        assertEquals("data_usage_channel", n.getChannelId());
        // Daily mobile 5200000 is the sum of today's five mobile lines in DEVICE. Weekly mobile
        // 7201000 adds yesterday's 2000000 and the 1000 stored for day 3. Daily Wi-Fi is 8000000 +
        // 2000000, and weekly Wi-Fi adds yesterday's 1000000, so the 1 byte stored for day 0 is
        // not counted. The 9-day-old line falls outside the week.
        assertEquals(line(R.string.daily_wifi_usage, 10000000) + line(R.string.weekly_wifi_usage, 11000000)
                + line(R.string.daily_mobile_data_usage, 5200000) + line(R.string.weekly_mobile_data_usage, 7201000),
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(SplashScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void workerRetriesWithoutPermissionAndFailsForLockedUser() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Without the permission the work is expected to retry, returning to ENQUEUED after its
        // first attempt. Cancelling stops further attempts before the next check.
        run(OneTimeWorkRequest.from(NotificationWorkManager.class),
                i -> i.getState() == WorkInfo.State.ENQUEUED && i.getRunAttemptCount() == 1);
        WorkManager.getInstance(app).cancelAllWork();
        assertNull(posted());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted, a user in the shutdown state makes the worker fail outright
        // instead of retrying, and nothing is posted.
        shadowOf(app.getSystemService(UserManager.class)).setUserState(Process.myUserHandle(),
                ShadowUserManager.UserState.STATE_SHUTDOWN);
        assertEquals(WorkInfo.State.FAILED, runWorker());
        assertNull(posted());
    }

    @Test
    public void missingTotalFailsWithoutNotification() {
        // Installs a device with only one small mobile usage line. The worker then fails and posts
        // nothing.
        Device.of("usage 0 mobile 10101 3000 0").install(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(WorkInfo.State.FAILED, runWorker());
        assertNull(posted());
    }
}
