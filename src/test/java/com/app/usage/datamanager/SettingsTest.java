/*
 * Covers the settings screen, reached from the mobile data screen the way a user gets there, and
 * the screens it leads to. settingsFrom runs the splash with a given launch intent, opens the main
 * screen, keeps it in main and follows its settings link. restart checks the delayed process
 * restart that dark mode and language changes trigger and hands back the splash intent, so a test
 * can reopen settings under the new mode. Other tests cover widget pinning, sharing, links,
 * ratings reported to the server, the in-app web sheet and the subscription screen.
 */
package com.app.usage.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.usage.datamanager.ui.InAppPurchase;
import com.app.usage.datamanager.ui.MobileDataActivity;
import com.app.usage.datamanager.ui.SettingsActivity;
import com.app.usage.datamanager.ui.SplashScreen;
import com.app.usage.datamanager.ui.WifiActivity;
import com.app.usage.datamanager.util.LocaleHelper;
import com.app.usage.datamanager.widget.WidgetProvider;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.SdkServer;

public class SettingsTest extends AppTestBase {
    /**
     * Captured per test instance and restored after each test, because the language test changes
     * the JVM default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private SharedPreferences remote() {
        return app.getSharedPreferences("remote", 0);
    }

    /**
     * The main screen from the last settingsFrom call. Tests use it to check its theme and to open
     * settings again.
     */
    private MobileDataActivity main;

    private SettingsActivity settingsFrom(Intent launch) {
        // Reopening through the splash with the restart intent is how the tests see the app after
        // a restart.
        main = open(MobileDataActivity.class, runSplash(launch));
        main.findViewById(R.id.settings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        return open(SettingsActivity.class, next);
    }

    private SettingsActivity settings() {
        return settingsFrom(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Half a second of main clock lets the dialogs, sheets and delayed work started by the
        // click settle.
        idle(500);
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean dark(Activity screen) {
        View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A dark screen paints its content root with R.color.dark_background; any other color
        // counts as light.
        return ((ColorDrawable) root.getBackground()).getColor() == screen.getColor(R.color.dark_background);
    }

    private static AlertDialog dialog() {
        // The latest dialog the app showed, which must still be on screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Runs the delayed restart and returns the screen it starts. */
    private Intent restart(Activity screen) {
        // 400 ms of main clock runs the delayed restart, which kills the process and starts the
        // splash with CLEAR_TASK.
        idle(400);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Clearing the kill record lets a later restart in the same test be checked on its own.
        ShadowProcess.clearKilledProcesses();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return next;
    }

    @Test
    public void darkModeRestartsIntoDarkScreensAndCancelKeepsMode() {
        SettingsActivity settings = settings();
        assertFalse(dark(main) || dark(settings));

        // Cancel in the mode dialog keeps dark_mode false and starts nothing, even after the
        // restart delay.
        click(settings, R.id.dark_light_linearlayout);
        dialog().findViewById(R.id.button_cancel).performClick();
        idle(400);
        assertFalse(remote().getBoolean("dark_mode", false));
        assertNull(shadowOf(settings).getNextStartedActivity());

        click(settings, R.id.dark_light_linearlayout);
        // Restart stores the new mode before the process is killed.
        dialog().findViewById(R.id.button_restart).performClick();
        assertTrue(remote().getBoolean("dark_mode", false));
        // After the restart, the main, settings and Wi-Fi screens all come up dark.
        SettingsActivity darkSettings = settingsFrom(restart(settings));
        assertTrue(dark(main));
        assertTrue(dark(darkSettings));
        main.findViewById(R.id.show_wifi_statistics).performClick();
        assertTrue(dark(open(WifiActivity.class, shadowOf(main).getNextStartedActivity())));

        // Switching again from the dark screen stores false.
        click(darkSettings, R.id.dark_light_linearlayout);
        dialog().findViewById(R.id.button_restart).performClick();
        restart(darkSettings);
        assertFalse(remote().getBoolean("dark_mode", true));
    }

    @Test
    public void languageSheetPersistsChoiceAndMainScreenDatesFollowIt() {
        SettingsActivity settings = settings();
        click(settings, R.id.language_linearlayout);
        assertTrue(shown(settings, R.id.bottom_languageSelection));
        RecyclerView list = settings.findViewById(R.id.recyclerViewLanguages);
        idle(100);
        // Five languages, with English first and checked as the current one.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("English", ((TextView) list.getChildAt(0).findViewById(R.id.language_name)).getText());
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.radio_button)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(4).findViewById(R.id.radio_button)).isChecked());

        // Cancel hides the sheet and keeps the language without a restart.
        click(settings, R.id.button_cancel);
        assertFalse(shown(settings, R.id.bottom_languageSelection));
        assertNull(shadowOf(settings).getNextStartedActivity());

        click(settings, R.id.language_linearlayout);
        // Tapping row 4 moves the check from English to that row. Restart then persists its code,
        // de.
        list.getChildAt(4).performClick();
        idle(100);
        assertTrue(((RadioButton) list.getChildAt(4).findViewById(R.id.radio_button)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.radio_button)).isChecked());
        click(settings, R.id.button_restart);
        assertEquals("de", LocaleHelper.getPersistedLanguage(app));

        // The JVM default is set to US, so a German date label shows that the screens follow the
        // persisted language rather than the default.
        Locale.setDefault(Locale.US);
        settingsFrom(restart(settings));
        String today = new SimpleDateFormat("EEE, MMM d", Locale.GERMAN).format(new Date());
        assertEquals(today, ((TextView) main.findViewById(R.id.datetext)).getText().toString());
    }

    @Test
    public void widgetShareOtherAppsNotificationsAndBlogs() {
        SettingsActivity settings = settings();
        // Without pin support, the widget row only shows widget_message. With it, the click pins
        // one WidgetProvider widget.
        click(settings, R.id.widget_linearlayout);
        assertEquals(app.getString(R.string.widget_message), ShadowToast.getTextOfLatestToast());

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        click(settings, R.id.widget_linearlayout);
        assertEquals(1, widgets.getAppWidgetIds(new ComponentName(app, WidgetProvider.class)).length);

        click(settings, R.id.share_linearlayout);
        // Sharing goes through a chooser that wraps a text intent carrying the app's store page.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.app.usage.datamanager",
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(settings, R.id.other_apps_linearlayout);
        // Other apps opens a bottom card. Picking an app closes the card and then shows
        // no_application_found.
        assertTrue(shown(settings, R.id.bottom_card));
        click(settings, R.id.appDilemma_linearlayout);
        assertFalse(shown(settings, R.id.bottom_card));
        assertEquals(app.getString(R.string.no_application_found), ShadowToast.getTextOfLatestToast());

        click(settings, R.id.daily_usage_notifications_linearlayout);
        // The notifications row opens the system notification settings for this package.
        Intent notifications = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));

        click(settings, R.id.blogs_linearlayout);
        Intent blog = shadowOf(settings).getNextStartedActivity();
        assertEquals(Uri.parse("https://vendor.example/blog/data-manager/"), blog.getData());
    }

    /**
     * Polls the shared server's recorded requests every 50 ms for up to 10 seconds, looking for an
     * events request whose body carries the rating key and the given star text. It returns null on
     * timeout. Matching the star text tells this rating's event apart from the others sent in the
     * same test.
     */
    private SdkServer.Request ratingEvent(String stars) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (SdkServer.Request request : server.requests()) {
                if (request.path().contains("events") && request.body().contains("rating_from_dataUsageTracker")
                        && request.body().contains(stars)) {
                    return request;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void rate(SettingsActivity settings, float stars) {
        click(settings, R.id.raing_linearlayout);
        AlertDialog dialog = dialog();
        // OK stays disabled until a rating is set.
        assertFalse(dialog.findViewById(R.id.button_ok).isEnabled());
        ((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(stars);
        dialog.findViewById(R.id.button_ok).performClick();
        idle(500);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratingBranchesSendTheSdkEvent() throws Exception {
        SettingsActivity settings = settings();
        // Three stars show the feedback toast.
        rate(settings, 3);
        assertEquals(app.getString(R.string.feedback), ShadowToast.getTextOfLatestToast());
        assertNotNull(ratingEvent("3.0"));

        // Four stars ask for a store rating and then show no_application_found.
        rate(settings, 4);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.rate_us_in_playStore)));
        assertEquals(app.getString(R.string.no_application_found), ShadowToast.getTextOfLatestToast());
        assertNotNull(ratingEvent("4.0"));

        // Five stars show no toast and start nothing, but every rating still sends its event.
        int toasts = ShadowToast.shownToastCount();
        rate(settings, 5);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertNotNull(ratingEvent("5.0"));

        // Ratings below five and a rating of five are logged under the tag event as separate
        // branches.
        assertEquals(java.util.List.of("less than 5 rating triggered", "less than 5 rating triggered", "5 rating triggered"),
                ShadowLog.getLogsForTag("event").stream().map(log -> log.msg).collect(Collectors.toList()));

        // Cancel closes the rating dialog.
        click(settings, R.id.raing_linearlayout);
        dialog().findViewById(R.id.button_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void webLinkShowsInSheetAndBackClosesItFirst() {
        String link = "https://vendor.example/blog/data-manager/";
        // The link must resolve to one of the app's own activities; that component is set on the
        // intent that starts SettingsActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        view.setComponent(app.getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, view).setup();
        SettingsActivity settings = controller.get();
        idle(500);
        WebView web = settings.findViewById(R.id.webView);
        // The link loads into the web view inside a bottom sheet.
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        assertTrue(shown(settings, R.id.bottom_webView));

        // Back first closes the sheet and keeps the screen open.
        settings.onBackPressed();
        idle(500);
        assertFalse(shown(settings, R.id.bottom_webView));
        assertFalse(settings.isFinishing());

        // A new link on the same site reloads the sheet. A link to another host is ignored and
        // leaves the last page loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "second")));
        idle(500);
        assertEquals(link + "second", shadowOf(web).getLastLoadedUrl());
        assertTrue(shown(settings, R.id.bottom_webView));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/page")));
        idle(500);
        assertEquals(link + "second", shadowOf(web).getLastLoadedUrl());
        // With the sheet open, Back closes it; the next Back finishes the screen.
        settings.onBackPressed();
        idle(500);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void subscriptionScreenReportsBillingUnavailable() {
        // With subscriptionActivityCall false, the subscribe row is hidden.
        remote().edit().putBoolean("subscriptionActivityCall", false).commit();
        SettingsActivity settings = settings();
        assertFalse(shown(settings, R.id.subscribe_linearlayout));

        remote().edit().putBoolean("subscriptionActivityCall", true).commit();
        // Settings is reopened from main so that it reads the new value.
        main.findViewById(R.id.settings).performClick();
        settings = open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        click(settings, R.id.subscribe_linearlayout);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(InAppPurchase.class.getName(), next.getComponent().getClassName());
        // The purchase screen is told that it was opened from settings.
        assertEquals("settings", next.getStringExtra("activity"));

        InAppPurchase purchase = open(InAppPurchase.class, next);
        assertEquals(app.getString(R.string.iap_offer), ((TextView) purchase.findViewById(R.id.iap_offer)).getText().toString());
        // Subscribing ends with the iap_unavailable status, which arrives asynchronously.
        purchase.findViewById(R.id.iap_subscribe).performClick();
        TextView status = purchase.findViewById(R.id.iap_status);
        waitUntil(() -> status.getText().length() > 0);
        assertEquals(app.getString(R.string.iap_unavailable), status.getText().toString());
    }
}
