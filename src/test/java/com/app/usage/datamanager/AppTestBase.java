/*
 * Base for the app's Robolectric tests. Before each test it resets the database singleton,
 * installs a fresh WorkManager and puts the usage from device() on the device; after each test it
 * clears Firebase. Subclasses reach screens through runSplash and open, and poll for asynchronous
 * results with waitUntil, which keeps the main looper running while background threads finish. The
 * static server is started once and shared by every subclass in the same run.
 */
package com.app.usage.datamanager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.app.usage.datamanager.room.DatabaseClient;
import com.app.usage.datamanager.ui.SplashScreen;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.SdkServer;

/** Runs the app as Android would, on the device stand-in, with the SDK's server stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The port of R.string.mv_host. */
    protected static SdkServer server;
    /**
     * Robolectric supplies a new value in setUpDevice before every test.
     */
    protected Application app;

    /** Usage that the tests' device had: today, yesterday and 9 days ago. */
    protected static final String[] DEVICE = {
        "app 10101 com.example.video Video Player",
        "app 10102 com.example.maps City Maps",
        "usage 0 mobile 10101 3000000 1000000",
        "usage 0 mobile 10102 500000 500000",
        "usage 0 mobile 1 200000 0",
        "usage 0 wifi 10101 8000000 2000000",
        "usage 1 mobile 10102 2000000 0",
        "usage 1 wifi 10102 1000000 0",
        "usage 9 mobile 10101 7000000 0",
    };

    /**
     * Runs before each subclass's tests. The field belongs to this base class, so the null check
     * keeps one server for the whole run instead of one per test class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = SdkServer.start(8765);
        }
    }

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Setting the system property log sends the app's log output to the console.
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Clears the DatabaseClient singleton, so the next getInstance builds a database for this
        // test's application instead of reusing the previous test's.
        Field db = DatabaseClient.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        // The default process name lets WorkManager treat the test process as the app's main
        // process. The delegate makes WorkManager.getInstance return this instance, and its last
        // argument selects WorkManager's test database.
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // Runs last, so the app finds its database and WorkManager already reset. Subclasses
        // change the usage by overriding device().
        device().install(app);
    }

    protected Device device() {
        return Device.of(DEVICE);
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    /** Idles the main looper until the condition holds (background tasks run meanwhile). */
    protected static void waitUntil(BooleanSupplier condition) {
        // A 30 second deadline turns a condition that never holds into a failure rather than a
        // hung test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling the main looper runs posted callbacks. The short sleep gives background
            // threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the splash as the launcher does; returns the intent of the screen it opens. */
    protected Intent runSplash(Intent launch) {
        // setup() takes the splash through create, start and resume.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        waitUntil(() -> {
            // Each pass advances the main clock 100 ms so the splash's delayed steps fire. The
            // splash finishes itself once it has started the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        // Fails if the splash finished without starting another screen.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    protected Intent runSplash() {
        // Uses the package's launcher intent, as a tap on the app icon would.
        return runSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // One idle runs what the activity posted while starting. Later asynchronous results still
        // need waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
