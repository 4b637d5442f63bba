/*
 * Opens stations.db at version 1 and creates every SCHEMA table on the first open. It offers two
 * query helpers: query maps each row of a raw SQL query through a function, and count reads a
 * single number. Both turn their arguments into strings before binding them to the "?"
 * placeholders. getDatabase hands the writable database to callers that write directly, such as
 * the favourites repository.
 */
package com.garlano.mytuner.dataprovider.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The station database. It is created empty: its rows come from the maker's station service,
 * which is not part of this project.
 */
public class DaoSession extends SQLiteOpenHelper {

    /**
     * onCreate runs these statements in order. The version stays 1 and onUpgrade is empty, so a
     * change here reaches only newly created databases.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE country(id INTEGER PRIMARY KEY, name TEXT, code TEXT, use_states INTEGER)",
            // Regions of a country; states are the regions with is_state = 1.
            "CREATE TABLE radio_list(id INTEGER PRIMARY KEY, name TEXT, country_id INTEGER, is_state INTEGER,"
                    + " latitude REAL, longitude REAL)",
            "CREATE TABLE genre(id INTEGER PRIMARY KEY, name TEXT)",
            // A lower rank is a better station.
            "CREATE TABLE radio(id INTEGER PRIMARY KEY, name TEXT, image_url TEXT, stream_url TEXT,"
                    + " country_id INTEGER, radio_list_id INTEGER, latitude REAL, longitude REAL, rank INTEGER)",
            "CREATE TABLE radio_genre(radio_id INTEGER, genre_id INTEGER, PRIMARY KEY(radio_id, genre_id))",
            "CREATE TABLE podcast(id INTEGER PRIMARY KEY, title TEXT, image_url TEXT, country_code TEXT)",
            "CREATE TABLE podcast_episode(id INTEGER PRIMARY KEY, podcast_id INTEGER, title TEXT, image_url TEXT,"
                    + " stream_url TEXT, published INTEGER)",
            "CREATE TABLE favorite(media_id TEXT PRIMARY KEY)",
    };

    public DaoSession(Context context) {
        // SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
        super(context, "stations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        // Returns the helper's cached writable connection, opening it on first use.
        return getWritableDatabase();
    }

    /** Maps each row of sql, whose "?" take args in order. */
    public <T> List<T> query(Function<Cursor, T> row, String sql, Object... args) {
        List<T> result = new ArrayList<>();
        // try-with-resources closes the cursor even when the row function throws.
        try (Cursor cursor = getDatabase().rawQuery(sql, strings(args))) {
            while (cursor.moveToNext()) {
                // The row function should read only the current row, because the loop moves the
                // cursor on after it returns.
                result.add(row.apply(cursor));
            }
        }
        return result;
    }

    public long count(String sql, Object... args) {
        // longForQuery reads the first column of the first row, so SELECT COUNT(*) gives the
        // count.
        return DatabaseUtils.longForQuery(getDatabase(), sql, strings(args));
    }

    private static String[] strings(Object[] args) {
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf turns 42L into "42" and null into "null".
            result[i] = String.valueOf(args[i]);
        }
        return result;
    }
}
