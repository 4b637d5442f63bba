/*
 * Reads podcast rows into immutable objects whose title and image URL are never null, and lists a
 * country's podcasts by title.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.database.Cursor;

import com.garlano.mytuner.dataprovider.db.DaoSession;

import java.util.List;
import java.util.Objects;

public class Podcast extends UserSelectable {

    private final long id;
    private final String title;
    private final String imageUrl;

    private Podcast(Cursor c) {
        id = c.getLong(0);
        // Objects.toString turns a NULL column into "", so callers need no null checks.
        title = Objects.toString(c.getString(1), "");
        imageUrl = Objects.toString(c.getString(2), "");
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageUrl;
    }

    /** The podcasts of a country, by title. */
    public static List<Podcast> getForCountry(DaoSession session, String countryCode) {
        // COLLATE NOCASE matches the country code regardless of case.
        return session.query(Podcast::new,
                "SELECT id, title, image_url FROM podcast WHERE country_code = ? COLLATE NOCASE ORDER BY title",
                countryCode);
    }
}
