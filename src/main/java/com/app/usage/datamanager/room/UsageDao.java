package com.app.usage.datamanager.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UsageDao {

    /** The newest stored day start, or 0 when nothing is stored. */
    @Query("SELECT COALESCE(MAX(mStartTime), 0) FROM network_usage")
    long getlastdataupdated();

    @Query("DELETE FROM network_usage WHERE mDate = :date")
    void delete_data(String date);

    @Insert
    void addEventList(List<NetworkDataUsageRoom> list);

    /** Sum of the type's usage for the days starting within [fromTime, toTime]; null when no rows. */
    @Query("SELECT SUM(mDataUsage) FROM network_usage WHERE mType = :type AND mStartTime BETWEEN :fromTime AND :toTime")
    Long getTotalusage(long fromTime, long toTime, String type);

    /** The type's rows for the days starting within [fromTime, toTime], largest usage first. */
    @Query("SELECT * FROM network_usage WHERE mType = :type AND mStartTime BETWEEN :fromTime AND :toTime ORDER BY mDataUsage DESC")
    List<NetworkDataUsageRoom> getTotalUsageList(long fromTime, long toTime, String type);

    /**
     * One row per stored day, oldest first: mStartTime is the day's start and mDataUsage the day's
     * total of the type (0 on a stored day without usage of that type, so the days stay in step).
     */
    @Query("SELECT 0 AS id, NULL AS mAppName, NULL AS mPackageName, "
            + "SUM(CASE WHEN mType = :type THEN mDataUsage ELSE 0 END) AS mDataUsage, "
            + "mStartTime, mDate, :type AS mType "
            + "FROM network_usage GROUP BY mStartTime ORDER BY mStartTime ASC")
    List<NetworkDataUsageRoom> gettotalusageforchartday_screentime(String type);

    @Query("SELECT * FROM network_usage")
    List<NetworkDataUsageRoom> getAllEvents();
}
