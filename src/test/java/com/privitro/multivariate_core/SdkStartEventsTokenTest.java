package com.privitro.multivariate_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import com.privitro.multivariate_core.db.EventDB;
import com.privitro.multivariate_core.util.Extensions;
import com.privitro.multivariate_core.util.Hmac;
import com.privitro.multivariate_core.util.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.SdkServer;

public class SdkStartEventsTokenTest extends SdkTestBase {

    /**
     * Builds a fresh FCMService and hands it a NEW_TOKEN intent carrying the token extra, the form
     * in which Firebase delivers a refreshed token.
     */
    private static void newToken(String token) {
        fcm().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    private boolean stored(String token) {
        // Reads the DataStore preferences file as raw bytes; ISO-8859-1 maps every byte to one
        // char, so the binary protobuf always decodes and an ASCII token shows up verbatim. Any
        // exception, such as the file not existing yet, gives false so callers keep polling.
        File file = new File(app.getFilesDir(), "datastore/mv_preferences.preferences_pb");
        try {
            return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains(token);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void sdkStartsWithAppAndSendsEventsAndToken() {
        // By now the SDK must hold the test app and the loopback server's URL as its host, and
        // must have created notification channel "761".
        assertSame(app, MultivariateAPI.APP);
        assertEquals(server.url(), MultivariateAPI.HOST);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("761"));

        List<String> early = new ArrayList<>();
        List<String> late = new ArrayList<>();
        // early is registered before the token arrives and late after it; both ending with exactly
        // one copy of the token means a listener set later is still handed the current token.
        MultivariateAPI.getInstance().setFcmListener(early::add);
        MultivariateAPI.getInstance().pushEvent("rating_test", 4);
        MultivariateAPI.getInstance().pushEvent("opened_test");
        // nanoTime keeps each run's token unique, so stored() cannot match a token left in the
        // file by an earlier test.
        String token = "token-" + System.nanoTime();
        newToken(token);
        MultivariateAPI.getInstance().setFcmListener(late::add);

        assertEquals(List.of(token), early);
        assertEquals(List.of(token), late);
        // An event with a value is sent as key/value JSON, the number kept numeric, and its token
        // header must be local-token.
        assertEquals("local-token", await("events", "{\"key\":\"rating_test\",\"value\":4}").header("token"));
        // With no value, the event name itself goes in the value field.
        await("events", "{\"value\":\"opened_test\"}");
        await("fcm_token", "{\"fcm_token\":\"" + token + "\"}");
        // The token is saved after the listeners are told, so its presence in the file is polled.
        waitUntil(() -> stored(token));
    }

    @Test
    public void eventsAndTokenFailQuietlyWhileServerIsDown() throws Exception {
        String token = "down-" + System.nanoTime();
        List<String> got = new ArrayList<>();
        // IS_LOG sends failures to the MultivariateSDK log tag, the only sign of them here; the
        // wait ends once both an events and an fcm_token failure have been logged.
        MultivariateAPI.IS_LOG = true;
        server.stop();
        try {
            MultivariateAPI.getInstance().pushEvent("down_event", "x");
            newToken(token);
            MultivariateAPI.getInstance().setFcmListener(got::add);
            waitUntil(() -> ShadowLog.getLogsForTag("MultivariateSDK").stream().map(l -> l.msg)
                    .filter(m -> m.startsWith("events failed") || m.startsWith("fcm_token failed")).distinct().count() == 2);
        } finally {
            // The new server listens on 8765 and replaces server, so later await calls read its
            // requests; the SDK's host must point at that port for up_again to arrive.
            server = SdkServer.start(8765);
            MultivariateAPI.IS_LOG = false;
        }
        // Even with the upload failing, the listener still gets the token and the token is still
        // saved locally.
        assertEquals(List.of(token), got);
        waitUntil(() -> stored(token));
        // A new event reaching the restarted server shows that failed requests leave the SDK able
        // to send.
        MultivariateAPI.getInstance().pushEvent("up_again");
        await("events", "up_again");
    }

    @Test
    public void utilitiesSignFormatAndStore() throws Exception {
        // Key Jefe with this text is the standard HMAC-SHA256 test vector; generateHmac256 and
        // hmacSha give lowercase hex, createSignature the same digest in upper case.
        String data = "what do ya want for nothing?";
        String hmac = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843";
        assertEquals(hmac, Utilities.INSTANCE.generateHmac256(data, "Jefe".getBytes()));
        assertEquals(hmac.toUpperCase(), Utilities.INSTANCE.createSignature(data, "Jefe"));
        assertEquals(hmac, Hmac.INSTANCE.hmacSha("Jefe", data, "HmacSHA256"));

        MultivariateAPI.getInstance().pushEvent("signed_event", "v");
        SdkServer.Request request = await("events", "signed_event");
        // The signature header is HMAC-SHA256 over body, ANDROID_ID, package name and token
        // joined, keyed by token plus the timestamp header reversed: with timestamp T the key is
        // "Tnekot-lacol".
        String signed = request.body() + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)
                + app.getPackageName() + "local-token";
        String salt = new StringBuilder("local-token" + request.header("timestamp")).reverse().toString();
        assertEquals(Hmac.INSTANCE.hmacSha(salt, signed, "HmacSHA256"), request.header("signature"));

        // getTimeStamp gives Asia/Kolkata wall time as yyyy-MM-dd:HH-mm-ss; allowing 3 seconds
        // covers the dropped fraction of a second and test delay.
        String stamp = Utilities.INSTANCE.getTimeStamp();
        Instant at = LocalDateTime.parse(stamp, DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm-ss"))
                .atZone(ZoneId.of("Asia/Kolkata")).toInstant();
        assertTrue(stamp, Duration.between(at, Instant.now()).abs().getSeconds() < 3);
        // toTimerLong turns digits into a Long and gives null for text that is not a number.
        assertEquals(Long.valueOf(900000), Extensions.INSTANCE.toTimerLong("900000"));
        assertNull(Extensions.INSTANCE.toTimerLong("soon"));

        EventDB db = EventDB.Companion.getInstance(app);
        // storeData is a suspend function, so each call runs under runBlocking with c as its
        // continuation.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> db.storeData("name_key", "value", c));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> db.storeData("name_key", 5, c));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> db.storeData("flag_key", true, c));
        // Writing 5 to name_key leaves the string readable; as these assertions require, the
        // second getValue argument selects the boolean value, and an unknown key gives null.
        assertEquals("value", db.getValue("name_key", false));
        assertEquals(true, db.getValue("flag_key", true));
        assertNull(db.getValue("missing_key", false));
    }

    /** The Play Store's referrer service, as the device would have it. */
    private void playStoreReferrer(String referrer, long clickSeconds, long installSeconds) {
        // Registers a com.android.vending package whose service answers the install referrer bind
        // action, then binds that service to a Stub whose c method returns the referrer and both
        // times in seconds under the keys the reader expects.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", clickSeconds);
                details.putLong("install_begin_timestamp_seconds", installSeconds);
                return details;
            }
        });
    }

    @Test
    public void referrerIsReturnedAndStoredWithItsTimes() throws Exception {
        playStoreReferrer("utm_source=store", 1700000000L, 1700000100L);
        // getReferrer suspends until the bound service answers, so it runs on its own thread while
        // the test thread polls for completion.
        FutureTask<Object> read = new FutureTask<>(() ->
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> Utilities.INSTANCE.getReferrer(app, c)));
        new Thread(read).start();
        waitUntil(read::isDone);
        assertEquals("utm_source=store", read.get());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("utm_source=store", prefs.getString("referrer", null));
        // Times are stored as Timestamp text of the seconds times 1000: 1700000000 s becomes
        // Timestamp(1700000000000).
        assertEquals(new Timestamp(1700000000000L).toString(), prefs.getString("click_ts", null));
        assertEquals(new Timestamp(1700000100000L).toString(), prefs.getString("install_ts", null));
    }
}
