package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserManager;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowUserManager;

/**
 * Stand-in for the phone's data (Robolectric has no network statistics): installs apps in
 * Robolectric's PackageManager and serves per-uid Wi-Fi and mobile usage per day through a
 * "netstats" binder, so the app's unchanged NetworkStatsManager.querySummary calls read it.
 * Lines of its plain data file (stubs/device.txt), '#' starts a comment:
 *   app   UID PACKAGE LABEL...
 *   usage DAYS_AGO wifi|mobile UID RX_BYTES TX_BYTES
 */
public final class Device {
    private record Usage(long day, boolean wifi, int uid, long rx, long tx) { }

    private record App(int uid, String packageName, String label) { }

    private final List<Usage> usages = new CopyOnWriteArrayList<>();
    private final List<App> apps = new CopyOnWriteArrayList<>();

    public static Device load(Path file) throws IOException {
        return of(Files.readAllLines(file).toArray(new String[0]));
    }

    public static Device of(String... lines) {
        Device device = new Device();
        for (String line : lines) {
            String[] f = line.trim().split("\\s+", 4);
            if (f[0].equals("app")) {
                device.apps.add(new App(Integer.parseInt(f[1]), f[2], f.length > 3 ? f[3] : f[2]));
            } else if (f[0].equals("usage")) {
                String[] u = line.trim().split("\\s+");
                device.addUsage(Integer.parseInt(u[1]), u[2], Integer.parseInt(u[3]),
                        Long.parseLong(u[4]), Long.parseLong(u[5]));
            }
        }
        return device;
    }

    /** Usage counted at the start of the day DAYS_AGO days before today. */
    public void addUsage(int daysAgo, String type, int uid, long rx, long tx) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        usages.add(new Usage(day.getTimeInMillis(), type.equals("wifi"), uid, rx, tx));
    }

    /**
     * Unlocks the user, puts the apps into the context's PackageManager and the usage behind the
     * netstats service.
     */
    public Device install(Context context) {
        shadowOf(context.getSystemService(UserManager.class)).setUserState(Process.myUserHandle(),
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        for (App app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app.packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app.packageName;
            info.applicationInfo.uid = app.uid;
            info.applicationInfo.nonLocalizedLabel = app.label;
            shadowOf(context.getPackageManager()).installPackage(info);
            shadowOf(context.getPackageManager()).setPackagesForUid(app.uid, app.packageName);
        }
        // The proxies answer only getSummaryForAllUid and openSessionForUsageStats; every other
        // call returns null, where the platform's netstats service returns real data.
        INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {INetworkStatsSession.class},
                (proxy, method, args) -> method.getName().equals("getSummaryForAllUid")
                        ? summary((NetworkTemplate) args[0], (long) args[1], (long) args[2]) : null);
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {INetworkStatsService.class},
                (proxy, method, args) -> method.getName().equals("openSessionForUsageStats") ? session : null);
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, service);
        return this;
    }

    private NetworkStats summary(NetworkTemplate template, long start, long end) {
        boolean wifi = template.getMatchRule() == NetworkTemplate.MATCH_WIFI;
        NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), usages.size());
        for (Usage usage : usages) {
            if (usage.wifi == wifi && usage.day >= start && usage.day <= end) {
                stats = stats.insertEntry(new NetworkStats.Entry(wifi ? "wlan0" : "rmnet0", usage.uid,
                        0, 0, 0, 0, 0, usage.rx, 1, usage.tx, 1, 0));
            }
        }
        return stats;
    }
}
