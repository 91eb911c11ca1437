/*
 * Turns the system's per-uid network statistics for one time window into database rows, one per
 * uid and network type. getNetwork queries the Wi-Fi summary and then the mobile summary. addUsage
 * sums each uid's received and sent bytes across buckets, then resolves the uid to a package and
 * label. Rows pile up in one list, and DataUsageList returns that same list object. A caller
 * collecting several days therefore reuses one instance and reads the list afterwards.
 */
package com.app.usage.datamanager.util;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.util.Log;

import com.app.usage.datamanager.room.NetworkDataUsageRoom;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads per-app Wi-Fi and mobile usage from NetworkStatsManager and collects it as rows for the
 * database. Each getNetwork call adds to the same list.
 */
public class DataManager {

    private final Context context;
    /**
     * Nothing ever removes entries, so the list grows with every getNetwork call for the lifetime
     * of this instance.
     */
    private final List<NetworkDataUsageRoom> dataUsageList = new ArrayList<>();

    public DataManager(Context context) {
        this.context = context;
    }

    /**
     * Adds one row per uid with usage between start and end, for Wi-Fi and for mobile data. start
     * is the day's start; it is stored with each row, together with the day as dd/MM/yyyy.
     */
    public void getNetwork(long start, long end) throws RemoteException, IOException {
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getApplicationContext()
                .getSystemService(Context.NETWORK_STATS_SERVICE);
        addUsage(networkStatsManager, ConnectivityManager.TYPE_WIFI, "wifi", start, end);
        addUsage(networkStatsManager, ConnectivityManager.TYPE_MOBILE, "mobile_data", start, end);
    }

    public List<NetworkDataUsageRoom> DataUsageList() {
        return dataUsageList;
    }

    private void addUsage(NetworkStatsManager networkStatsManager, int networkType, String type,
                          long start, long end) throws RemoteException {
        Map<Integer, Long> usagePerUid = new LinkedHashMap<>();
        // One uid can appear in several summary buckets, so the bytes are summed per uid. The
        // LinkedHashMap keeps the order in which uids first appear.
        NetworkStats networkStats = networkStatsManager.querySummary(networkType, null, start, end);
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            // Example: buckets for one uid of 300 received plus 200 sent and 100 plus 0 sum to
            // 600.
            long bytes = bucket.getRxBytes() + bucket.getTxBytes();
            Long sum = usagePerUid.get(bucket.getUid());
            usagePerUid.put(bucket.getUid(), sum == null ? bytes : sum + bytes);
        }
        networkStats.close();

        // The date is formatted from start in the device's time zone, so start must be that day's
        // local midnight for mDate and mStartTime to agree.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(start));
        PackageManager packageManager = context.getPackageManager();
        for (Map.Entry<Integer, Long> entry : usagePerUid.entrySet()) {
            // A uid with a total of zero bytes gets no row.
            if (entry.getValue() == 0) {
                continue;
            }
            NetworkDataUsageRoom usage = new NetworkDataUsageRoom();
            // A shared uid maps to several packages, and only the first gets the usage. A null
            // result leaves the package and name null, as for usage that belongs to no package.
            String[] packages = packageManager.getPackagesForUid(entry.getKey());
            if (packages != null && packages.length > 0) {
                usage.mPackageName = packages[0];
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(packages[0], 0);
                    usage.mAppName = packageManager.getApplicationLabel(info).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("DATA_MANAGER", "No application info for " + packages[0]);
                    // Without application info, the package name is used as the label.
                    usage.mAppName = packages[0];
                }
            }
            usage.mDataUsage = entry.getValue();
            usage.mStartTime = start;
            usage.mDate = date;
            usage.mType = type;
            dataUsageList.add(usage);
        }
    }
}
