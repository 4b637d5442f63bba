/*
 * Maps genre rows of id and name, read by column index. It lists the genres that have at least one
 * station in a country other than the given one.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.database.Cursor;

import com.garlano.mytuner.dataprovider.db.DaoSession;

import java.util.List;

public class Genre {

    private final long id;
    private final String name;

    private Genre(Cursor c) {
        id = c.getLong(0);
        name = c.getString(1);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The genres of stations outside countryId, by name. */
    public static List<Genre> getAllWithRadiosOutsideCountry(DaoSession session, long countryId) {
        // The IN subquery lists each genre once, even when many stations link to it.
        return session.query(Genre::new, "SELECT id, name FROM genre WHERE id IN (SELECT g.genre_id"
                + " FROM radio_genre g JOIN radio r ON r.id = g.radio_id WHERE r.country_id <> ?) ORDER BY name",
                countryId);
    }
}
