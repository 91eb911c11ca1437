/*
 * Shared helpers for SDK tests: each fcm() call builds and creates a fresh FCMService through
 * Robolectric, receive feeds it a message intent, and await polls the inherited server field's
 * recorded requests.
 */
package com.privitro.multivariate_core;

import android.content.Intent;
import android.os.Bundle;

import com.app.usage.datamanager.AppTestBase;
import com.privitro.multivariate_core.notifications.FCMService;

import org.robolectric.Robolectric;

import stubs.SdkServer;

public abstract class SdkTestBase extends AppTestBase {

    protected static FCMService fcm() {
        return Robolectric.buildService(FCMService.class).create().get();
    }

    /** Delivers an FCM message (a new message id, then data as alternating keys and values) as FCM does. */
    protected static void receive(String... data) {
        Bundle extras = new Bundle();
        extras.putString("google.message_id", String.valueOf(System.nanoTime()));
        // data must hold key, value pairs; an odd count throws on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            extras.putString(data[i], data[i + 1]);
        }
        fcm().handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
    }

    protected static SdkServer.Request await(String path, String bodyPart) {
        // The one-slot array lets the polling lambda hand back its match, the oldest request that
        // fits.
        SdkServer.Request[] found = new SdkServer.Request[1];
        waitUntil(() -> (found[0] = server.requests().stream()
                .filter(r -> r.path().contains(path) && r.body().contains(bodyPart))
                .findFirst().orElse(null)) != null);
        return found[0];
    }
}
