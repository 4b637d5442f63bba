/*
 * Owns the SDK's SQLite file through SQLiteOpenHelper at schema version 1. The helper calls
 * onCreate when it first creates the file and onUpgrade when the version given here rises. MNSIDao
 * and BadSignalsDao each wrap this helper.
 */
package com.pelmelix.m2sdk.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelmelix.m2sdk.database.daos.BadSignalsDao

/**
 * The SDK's own SQLite database. Only the signal records (table mnsi) are stored so far.
 */
class SDKDatabase(context: Context) : SQLiteOpenHelper(context, "m2sdk.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // These column names must match the keys that MNSIDao.insert puts.
        db.execSQL(
            "CREATE TABLE mnsi (id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER, subscriber INTEGER, " +
                    "sim_slot INTEGER, network_type INTEGER, mcc INTEGER, mnc INTEGER, cell_identifier TEXT, " +
                    "dbm INTEGER, level INTEGER, latitude REAL, longitude REAL, accuracy REAL, completeness TEXT)"
        )
    }

    /**
     * A version bump leaves the existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun badSignalsDao() = BadSignalsDao(this)
}
