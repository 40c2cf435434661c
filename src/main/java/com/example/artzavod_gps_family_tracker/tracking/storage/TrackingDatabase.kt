/*
 * The app's Room database: tracked location points and the offline cache of the profile, groups
 * and group members. getInstance keeps one instance per process, built on the application context.
 */
package com.example.artzavod_gps_family_tracker.tracking.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.artzavod_gps_family_tracker.cache.CachedGroup
import com.example.artzavod_gps_family_tracker.cache.CachedGroupMember
import com.example.artzavod_gps_family_tracker.cache.CachedProfile
import com.example.artzavod_gps_family_tracker.cache.GroupDao
import com.example.artzavod_gps_family_tracker.cache.GroupMemberDao
import com.example.artzavod_gps_family_tracker.cache.ProfileDao

/**
 * Any change to the entity list changes the schema, and Room checks that schema against the
 * version number. With exportSchema = false, Room does not write the schema to a JSON file at
 * build time.
 */
@Database(
    entities = [TrackPoint::class, CachedProfile::class, CachedGroup::class, CachedGroupMember::class],
    version = 1,
    exportSchema = false
)
/**
 * Room generates the subclass at build time. Each abstract getter returns a DAO that works on this
 * same database instance.
 */
abstract class TrackingDatabase : RoomDatabase() {
    abstract fun trackPointDao(): TrackPointDao
    abstract fun profileDao(): ProfileDao
    abstract fun groupDao(): GroupDao
    abstract fun groupMemberDao(): GroupMemberDao

    companion object {
        @Volatile
        private var instance: TrackingDatabase? = null

        /**
         * The first check returns without locking once the database exists. The second check,
         * inside synchronized, stops two threads that both saw null from each building a database.
         * The application context is used so the singleton never holds an Activity.
         */
        fun getInstance(context: Context): TrackingDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TrackingDatabase::class.java,
                    "tracking.db"
                ).build().also { instance = it }
            }
    }
}
