/*
 * Maps country rows into objects, reading the columns by index in the order id, name, code,
 * use_states. It offers two lookups: one by country code and one for the other countries that have
 * stations.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.database.Cursor;

import com.garlano.mytuner.dataprovider.db.DaoSession;

import java.util.List;

public class Country {

    /**
     * The trailing space lets a WHERE clause be appended directly.
     */
    private static final String SELECT = "SELECT id, name, code, use_states FROM country ";

    private final long id;
    private final String name;
    private final String code;
    private final boolean useStates;

    private Country(Cursor c) {
        id = c.getLong(0);
        name = c.getString(1);
        code = c.getString(2);
        // use_states is stored as an integer, and any non-zero value means true.
        useStates = c.getInt(3) != 0;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean getUseStates() {
        return useStates;
    }

    /** Null when no country has this code (case-insensitive). */
    public static Country getByCountryCode(DaoSession session, String code) {
        List<Country> found = session.query(Country::new, SELECT + "WHERE code = ? COLLATE NOCASE", code);
        // When several rows match, the first one returned is taken.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The countries other than countryId that have stations, by name. */
    public static List<Country> getAllWithStationsExceptId(DaoSession session, long countryId) {
        // The -1 that Preferences gives when there is no default country excludes no row, unless
        // some country has id -1.
        return session.query(Country::new,
                SELECT + "WHERE id <> ? AND id IN (SELECT country_id FROM radio) ORDER BY name", countryId);
    }
}
