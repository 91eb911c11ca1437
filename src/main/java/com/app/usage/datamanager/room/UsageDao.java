package com.app.usage.datamanager.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.ArrayList;
import java.util.Calendar;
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
     * total of the type (0 on a stored day without usage of that type).
     */
    @Query("SELECT 0 AS id, NULL AS mAppName, NULL AS mPackageName, "
            + "SUM(CASE WHEN mType = :type THEN mDataUsage ELSE 0 END) AS mDataUsage, "
            + "mStartTime, mDate, :type AS mType "
            + "FROM network_usage GROUP BY mStartTime ORDER BY mStartTime ASC")
    List<NetworkDataUsageRoom> getStoredDays(String type);

    /**
     * One row per day from the oldest stored day through today, oldest first, as
     * getStoredDays gives them; a day without stored rows gets a row of 0. The chart's bar x is
     * then today's x minus the days back.
     */
    default List<NetworkDataUsageRoom> getDailyUsageForChart(String type) {
        List<NetworkDataUsageRoom> stored = getStoredDays(type);
        List<NetworkDataUsageRoom> days = new ArrayList<>();
        if (stored.isEmpty()) {
            return days;
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(stored.get(0).mStartTime);
        int next = 0;
        while (day.getTimeInMillis() <= System.currentTimeMillis()) {
            long start = day.getTimeInMillis();
            day.add(Calendar.DATE, 1);
            if (next < stored.size() && stored.get(next).mStartTime < day.getTimeInMillis()) {
                days.add(stored.get(next++));
            } else {
                NetworkDataUsageRoom empty = new NetworkDataUsageRoom();
                empty.mStartTime = start;
                empty.mType = type;
                days.add(empty);
            }
        }
        return days;
    }

    @Query("SELECT * FROM network_usage")
    List<NetworkDataUsageRoom> getAllEvents();
}
