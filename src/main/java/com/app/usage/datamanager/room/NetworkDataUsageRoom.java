package com.app.usage.datamanager.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One app's network usage for one day and one network type. mAppName and mPackageName are null
 * when the usage belongs to no package (tethering, removed apps).
 */
@Entity(tableName = "network_usage")
public class NetworkDataUsageRoom {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public String mAppName;

    public String mPackageName;

    /** Received plus sent bytes. */
    public long mDataUsage;

    /** Local midnight of the day the usage belongs to. */
    public long mStartTime;

    /** The same day as dd/MM/yyyy (US locale), the key delete_data takes. */
    public String mDate;

    /** "wifi" or "mobile_data". */
    public String mType;
}
