/*
 * Room database with the single network_usage table, reached through UsageDao; schema version 1,
 * with no schema file exported.
 */
package com.app.usage.datamanager.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {NetworkDataUsageRoom.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract UsageDao usageDao();
}
