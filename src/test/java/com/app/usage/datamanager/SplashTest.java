/*
 * Drives SplashScreen under Robolectric to check where it sends the user and what it does on the
 * way. A launch intent, which launchWithLink can give serialized dynamic-link data, goes through
 * runSplash, and target reads the class of the activity that comes next. startedOnTop then opens
 * that activity with the same intent to see what it stacks on top. The cases cover a denied
 * usage-access permission, each redirectPage value, the stored launchMobileActivity preference,
 * and when the FCM token gets logged.
 */
package com.app.usage.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.ui.InAppPurchase;
import com.app.usage.datamanager.ui.MobileDataActivity;
import com.app.usage.datamanager.ui.SettingsActivity;
import com.app.usage.datamanager.ui.SplashScreen;
import com.app.usage.datamanager.ui.WifiActivity;
import com.app.usage.datamanager.util.AppService;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.privitro.multivariate_core.MultivariateAPI;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SplashTest extends AppTestBase {

    /**
     * Every preference file is opened private to the app, so tests and app code share the same
     * named file.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Starts from the app's own launch intent, so the splash sees exactly what the launcher would
     * send plus the link data.
     */
    private Intent launchWithLink(String redirectPage) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DynamicLinkData data = new DynamicLinkData(null,
                "https://example.page.link/open?redirectPage=" + redirectPage, 0, 0, null, null);
        // Writes the link data under the extra key the Firebase Dynamic Links client reads, so the
        // splash finds it as a received link whose redirectPage query value picks the screen.
        SafeParcelableSerializer.serializeToIntentExtra(data, launch,
                "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return launch;
    }

    /**
     * Only valid for explicit intents; the settings intent in the permission test is checked by
     * action instead.
     */
    private String target(Intent next) {
        return next.getComponent().getClassName();
    }

    /** Opens the screen and returns the screen it starts on top, or null. */
    private String startedOnTop(Intent next) {
        open(MobileDataActivity.class, next);
        // Reading the next started activity also consumes it, so a later call sees only newer
        // starts; null means the opened screen started nothing.
        Intent top = shadowOf(app).getNextStartedActivity();
        return top == null ? null : target(top);
    }

    @Test
    public void withoutUsageAccessGrantAccessLeadsBackToSplashWhichCollects() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_IGNORED for the usage-stats op is how the splash sees usage access as not granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The permission dialog appears asynchronously, so the test polls for it before reading
        // its title.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permissions",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handler's posted work run before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), target(service));
        // Creating and starting the service by hand is what makes it open the usage-access
        // settings screen checked next.
        AppService appService = Robolectric.buildService(AppService.class, service).create().startCommand(0, 1).get();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        // Nothing else was started: without access the splash does not move on to any app screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A result of 0 means no usage rows were stored while access was denied.
        assertEquals(0, DatabaseClient.getInstance(app).getAppDatabase().usageDao().getlastdataupdated());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Granting access is expected to make the running service start the splash again and stop
        // itself; the test reads that start at once, without idling the looper.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), target(splash));
        assertTrue(shadowOf(appService).isStoppedBySelf());
        assertEquals(MobileDataActivity.class.getName(), target(runSplash(splash)));
        // The range 0 to Long.MAX_VALUE covers every stored mobile_data row, so this is the whole
        // collected total.
        assertEquals(Long.valueOf(14200000), DatabaseClient.getInstance(app).getAppDatabase().usageDao()
                .getTotalusage(0, Long.MAX_VALUE, "mobile_data"));
    }

    @Test
    public void settingsLinkOpensSettingsOnTopOfMobileScreen() {
        Intent next = runSplash(launchWithLink("settings"));
        // A settings link still lands on the mobile screen; the page is passed on as the
        // redirectPage extra and opened from there.
        assertEquals(MobileDataActivity.class.getName(), target(next));
        assertEquals("settings", next.getStringExtra("redirectPage"));
        assertEquals(SettingsActivity.class.getName(), startedOnTop(next));
    }

    @Test
    public void otherLinksAndNoLinkPickTheirScreens() {
        Intent next = runSplash(launchWithLink("inApp"));
        assertEquals(MobileDataActivity.class.getName(), target(next));
        assertEquals(InAppPurchase.class.getName(), startedOnTop(next));

        next = runSplash(launchWithLink("mobileData"));
        assertEquals(MobileDataActivity.class.getName(), target(next));
        // A mobileData link needs no extra screen, so nothing is started on top.
        assertNull(startedOnTop(next));

        // Only wifiData changes the first screen; an unknown value falls back to the mobile screen
        // like having no link at all.
        assertEquals(WifiActivity.class.getName(), target(runSplash(launchWithLink("wifiData"))));
        assertEquals(MobileDataActivity.class.getName(), target(runSplash(launchWithLink("unknown"))));
        next = runSplash();
        assertEquals(MobileDataActivity.class.getName(), target(next));
        assertNull(startedOnTop(next));
    }

    @Test
    public void storedLaunchFlagPicksScreenAndFailedFetchDisablesSubscription() {
        // commit writes synchronously, so the splash reads these values on its very first start.
        prefs("remote").edit().putBoolean("launchMobileActivity", false)
                .putBoolean("subscriptionActivityCall", true).commit();
        // The stored false flag wins over the settings link, which would otherwise lead to the
        // mobile screen.
        assertEquals(WifiActivity.class.getName(), target(runSplash(launchWithLink("settings"))));
        // The flag is cleared off the main flow, so the test polls until subscriptionActivityCall
        // turns false, then checks launchMobileActivity was left false.
        waitUntil(() -> !prefs("remote").getBoolean("subscriptionActivityCall", true));
        assertFalse(prefs("remote").getBoolean("launchMobileActivity", true));

        prefs("remote").edit().putBoolean("launchMobileActivity", true).commit();
        assertEquals(MobileDataActivity.class.getName(), target(runSplash()));
    }

    @Test
    public void storedTokenIsLoggedAndReferrerConnectionEnds() throws Exception {
        // Setting the token before the splash starts means it is already present when the splash
        // logs it during setup.
        MultivariateAPI.getInstance().setFCM("t".repeat(163));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        assertTrue(prefs("fcm").getBoolean("isLogged", false));
        // The client is private, so reflection is the only way to reach the instance the splash
        // used.
        Field field = SplashScreen.class.getDeclaredField("referrerClient");
        field.setAccessible(true);
        int[] code = {-1};
        ((InstallReferrerClient) field.get(splash)).startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                code[0] = responseCode;
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
        // The install-referrer library answers startConnection on an already closed client with
        // DEVELOPER_ERROR, so this shows the splash ended its connection.
        assertEquals(InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR, code[0]);
        waitUntil(() -> {
            // Idling in 100 ms steps runs the splash's delayed posts until it finishes itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
    }

    @Test
    public void tokenArrivingAfterTheSplashIsLogged() {
        assertEquals(MobileDataActivity.class.getName(), target(runSplash()));
        // No token existed while the splash ran, so nothing was logged yet.
        assertFalse(prefs("fcm").getBoolean("isLogged", false));
        MultivariateAPI.getInstance().setFCM("late-token-0123456789");
        // Setting the token later logs it synchronously, with no looper idling in between.
        assertTrue(prefs("fcm").getBoolean("isLogged", false));
    }
}
