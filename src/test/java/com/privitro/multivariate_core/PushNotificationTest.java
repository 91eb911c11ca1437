/*
 * Feeds push messages through receive and checks what the SDK posts under notification id 1029:
 * rendered text and styling, a downloaded large icon, the channel, and which activity the content
 * intent opens. Further cases cover notification-form messages while the app is in the foreground,
 * a review trigger stored in EventDB, messages missing a title or body, countdown messages
 * scheduled as work tagged TimerNotification, and the receiver that reports dismiss and click
 * events and opens screens.
 */
package com.privitro.multivariate_core;

import static com.app.usage.datamanager.DailyNotificationTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.app.usage.datamanager.ui.SettingsActivity;
import com.app.usage.datamanager.ui.SplashScreen;
import com.privitro.multivariate_core.db.EventDB;
import com.privitro.multivariate_core.notifications.MVPushNotificationReceiver;
import com.privitro.multivariate_core.service.NotificationWorker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;

public class PushNotificationTest extends SdkTestBase {
    private static final String SETTINGS = SettingsActivity.class.getName();

    private Notification shown() {
        // Every posted notification checked here uses id 1029; null means none is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1029);
    }

    private static String opens(Notification n) {
        // Returns the class the notification's tap intent targets, read from the pending intent's
        // saved intent.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void messagePostsRenderedNotificationWithDownloadedIconAndDeepLink() throws Exception {
        byte[] png = Files.readAllBytes(Path.of("src/main/res/mipmap-mdpi/ic_launcher.png"));
        // Port 0 lets the system pick a free port, which is then put into the icon URL.
        HttpServer icons = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the app's launcher PNG so the large icon can be downloaded from a real HTTP
        // endpoint.
        icons.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        icons.start();
        try {
            receive("title", "**Big** sale", "body", "Half _off_", "summary_text", "Deals",
                    "type", "DEEP_LINK", "action_screen", SETTINGS,
                    "large_icon", "http://127.0.0.1:" + icons.getAddress().getPort() + "/icon.png");
            waitUntil(() -> shown() != null);
        } finally {
            // Stopped in finally so the port is released even if the wait times out.
            icons.stop(0);
        }
        Notification n = shown();
        assertEquals("761", n.getChannelId());
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        assertEquals("Big sale", title.toString());
        // The asterisks are stripped and turned into one style span over "Big".
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), StyleSpan.class).length);
        assertEquals("Half off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Deals", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertTrue(n.getLargeIcon() != null);
        assertEquals(SETTINGS, opens(n));
    }

    @Test
    public void notificationFormFallbackLinkTriggerAndIncompleteMessages() throws Exception {
        // Marks the app's own process as foreground, so the message arrives while the app is in
        // use.
        ActivityManager.RunningAppProcessInfo foreground = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        foreground.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(foreground));
        receive("gcm.n.e", "1", "gcm.notification.title", "Hello",
                "gcm.notification.body", "World", "type", "DEEP_LINK", "action_screen", "com.example.Missing");
        assertEquals("Hello", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The deep-link target class does not exist, so the tap falls back to the splash.
        assertEquals(SplashScreen.class.getName(), opens(shown()));
        app.getSystemService(NotificationManager.class).cancelAll();

        EventDB db = EventDB.Companion.getInstance(app);
        // runBlocking calls the suspending storeData from Java and waits for it, so the flag is
        // stored before the trigger arrives.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> db.storeData("trigger", false, c));
        receive("type", "REVIEW_TRIGGER", "title", "Rate", "body", "us");
        // The trigger message sets the stored flag asynchronously, so the test polls
        // shouldTriggerEvent.
        waitUntil(db::shouldTriggerEvent);
        receive("title", "Only a title");
        receive("body", "Only a body");
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, nothing is showing at id 1029: the title-only and body-only messages post
        // nothing, and the trigger posted nothing there either.
        assertNull(shown());
    }

    @Test
    public void timerMessageShowsCountdownAndWorkerRepostsFallbackWhileShown() {
        receive("title", "First", "body", "Soon", "timer", "1200000");
        receive("title", "Flash", "body", "Ends in", "timer", "900000",
                "fallback_text", "Last *minutes*", "type", "DEEP_LINK", "action_screen", SETTINGS);
        // The second timer message replaces the first and uses the collapsed layout.
        assertEquals(R.layout.multivariate_collapsed_notification, shown().contentView.getLayoutId());

        WorkDatabase db = WorkManagerImpl.getInstance(app).getWorkDatabase();
        List<WorkSpec> timers = new ArrayList<>();
        waitUntil(() -> {
            timers.clear();
            db.workTagDao().getWorkSpecIdsWithTag("TimerNotification").forEach(i -> timers.add(db.workSpecDao().getWorkSpec(i)));
            // Work is enqueued asynchronously, so the test polls until both timer requests are
            // stored.
            return timers.size() == 2;
        });
        assertEquals(List.of(WorkInfo.State.ENQUEUED, WorkInfo.State.CANCELLED),
                timers.stream().map(s -> s.state).sorted().collect(Collectors.toList()));
        WorkSpec pending = timers.stream().filter(s -> s.state == WorkInfo.State.ENQUEUED).findFirst().get();
        // The remaining request waits 300000 ms, five minutes, before it runs.
        assertEquals(300000, pending.initialDelay);

        // The worker runs twice with the pending input: once while the notification is showing and
        // once after it was cancelled.
        for (boolean showing : new boolean[] {true, false}) {
            run(new OneTimeWorkRequest.Builder(NotificationWorker.class).setInputData(pending.input).build(),
                    i -> i.getState() == WorkInfo.State.SUCCEEDED);
            if (showing) {
                View view = shown().contentView.apply(app, null);
                // The fallback text replaces the countdown with its markdown stripped, and the
                // timer view is hidden.
                assertEquals("Last minutes", ((TextView) view.findViewById(R.id.content)).getText().toString());
                assertEquals(View.GONE, view.findViewById(R.id.timer).getVisibility());
                assertEquals(SETTINGS, opens(shown()));
                app.getSystemService(NotificationManager.class).cancelAll();
            } else {
                // With no notification showing, the worker does not post the fallback.
                assertNull(shown());
            }
        }
    }

    @Test
    public void dismissAndTapReachReceiverWhichReportsAndOpensApp() throws Exception {
        // A unique campaign id keeps await from matching reports left by other runs.
        String campaign = "spring" + System.nanoTime();
        receive("title", "Promo", "body", "Text", "campaign", campaign);
        shown().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the delete intent reports a dismissed event for the campaign.
        assertTrue(await("notification", campaign).body().contains("\"event\":\"dismissed\""));

        // This broadcast imitates a tap: the action and extras carry the campaign id and deep-link
        // target.
        app.sendBroadcast(new Intent(app, MVPushNotificationReceiver.class).setAction(SETTINGS).putExtra("id", campaign)
                .putExtra("type", "DEEP_LINK").putExtra("action_screen", SETTINGS).putExtra("isForeground", false));
        shadowOf(Looper.getMainLooper()).idle();
        // The click report carries the campaign as messageid and the tap opens the linked screen.
        assertTrue(await("notification", "\"messageid\":\"" + campaign).body().contains("\"event\":\"clicked\""));
        assertEquals(SETTINGS, shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A PROMO message with no target screen opens the splash.
        app.sendBroadcast(new Intent(app, MVPushNotificationReceiver.class).putExtra("type", "PROMO"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
