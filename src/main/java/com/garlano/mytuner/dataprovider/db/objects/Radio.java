package com.garlano.mytuner.dataprovider.db.objects;

import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.garlano.mytuner.dataprovider.db.DaoSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/** A station. "Top" lists order by rank, lowest first; a count of -1 means no limit. */
public class Radio extends Playable {

    private static final String SELECT = "SELECT r.id, r.name, r.image_url, r.stream_url, r.country_id,"
            + " r.latitude, r.longitude, COALESCE(l.name, c.name) FROM radio r"
            + " LEFT JOIN radio_list l ON l.id = r.radio_list_id LEFT JOIN country c ON c.id = r.country_id ";

    /** By squared distance of r from (?1, ?2), longitudes weighted by ?3 = cos^2(latitude); ?4 rows. */
    private static final String BY_DISTANCE = "r.latitude IS NOT NULL ORDER BY (r.latitude - ?1)"
            + " * (r.latitude - ?1) + (r.longitude - ?2) * (r.longitude - ?2) * ?3 LIMIT ?4";

    private final long id;
    private final String name;
    private final String imageUrl;
    private final String streamUrl;
    private final long countryId;
    private final Location location;
    private final String place;

    private Radio(Cursor c) {
        id = c.getLong(0);
        name = Objects.toString(c.getString(1), "");
        imageUrl = Objects.toString(c.getString(2), "");
        streamUrl = Objects.toString(c.getString(3), "");
        countryId = c.getLong(4);
        location = c.isNull(5) ? null : new Location("");
        if (location != null) {
            location.setLatitude(c.getDouble(5));
            location.setLongitude(c.getDouble(6));
        }
        place = Objects.toString(c.getString(7), "");
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return name;
    }

    /** Its region (or country), with its distance from location when both are known. */
    @Override
    public String getSubTitle(Location location) {
        if (location == null || this.location == null) {
            return place;
        }
        return place + ", " + Math.round(location.distanceTo(this.location) / 1000) + " km";
    }

    @Override
    public String getImageURL() {
        return imageUrl;
    }

    public String getStreamURL() {
        return streamUrl;
    }

    public long getCountryId() {
        return countryId;
    }

    @Override
    public String getMediaID() {
        return "Radio:" + id;
    }

    private static List<Radio> list(DaoSession session, String where, Object... args) {
        return session.query(Radio::new, SELECT + where, args);
    }

    private static Radio first(List<Radio> radios) {
        return radios.isEmpty() ? null : radios.get(0);
    }

    private static Object[] near(Location location, int count, Object... more) {
        double cos = Math.cos(Math.toRadians(location.getLatitude()));
        List<Object> args = new ArrayList<>(
                Arrays.asList(location.getLatitude(), location.getLongitude(), cos * cos, count));
        args.addAll(Arrays.asList(more));
        return args.toArray();
    }

    public static Radio get(DaoSession session, long id) {
        return first(list(session, "WHERE r.id = ?", id));
    }

    public static List<Radio> getTop(DaoSession session, int count) {
        return list(session, "ORDER BY r.rank LIMIT ?", count);
    }

    public static List<Radio> getTopForCountry(DaoSession session, long countryId, int count) {
        return list(session, "WHERE r.country_id = ? ORDER BY r.rank LIMIT ?", countryId, count);
    }

    /** The top of the country's state nearest location; the country's top without a location or state. */
    public static List<Radio> getTopForNearestState(DaoSession session, long countryId, Location location, int count) {
        List<Long> state = location == null ? Collections.emptyList() : session.query(c -> c.getLong(0),
                "SELECT id FROM radio_list r WHERE r.country_id = ?5 AND r.is_state = 1 AND " + BY_DISTANCE,
                near(location, 1, countryId));
        if (state.isEmpty()) {
            return getTopForCountry(session, countryId, count);
        }
        return getAllForRadioList(session, state.get(0), count);
    }

    /** The stations nearest location. */
    public static List<Radio> getClosest(DaoSession session, Location location, int count) {
        return list(session, "WHERE " + BY_DISTANCE, near(location, count));
    }

    public static long countForRadioList(DaoSession session, long radioListId) {
        return session.count("SELECT COUNT(*) FROM radio WHERE radio_list_id = ?", radioListId);
    }

    public static List<Radio> getAllForRadioList(DaoSession session, long radioListId, int count) {
        return list(session, "WHERE r.radio_list_id = ? ORDER BY r.rank LIMIT ?", radioListId, count);
    }

    /** The stations of ids in the order of ids; unknown ids are left out. */
    public static List<Radio> getAllForIdsSorted(DaoSession session, List<Long> ids) {
        HashMap<Long, Radio> byId = getAllForIds(session, ids);
        List<Radio> result = new ArrayList<>();
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result;
    }

    public static HashMap<Long, Radio> getAllForIds(DaoSession session, List<Long> ids) {
        HashMap<Long, Radio> result = new HashMap<>();
        for (Radio radio : list(session, "WHERE r.id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?"))
                + ")", ids.toArray())) {
            result.put(radio.id, radio);
        }
        return result;
    }

    public static List<Radio> getTopNonLocalRadios(DaoSession session, long countryId, int count) {
        return list(session, "WHERE r.country_id <> ? ORDER BY r.rank LIMIT ?", countryId, count);
    }

    /** The top station of the country whose name contains query; null when none. */
    public static Radio searchRadio(DaoSession session, String query, long countryId) {
        return first(list(session, "WHERE r.country_id = ? AND r.name LIKE ? ORDER BY r.rank LIMIT 1",
                countryId, "%" + query + "%"));
    }

    public static long countForGenreOutsideCountry(DaoSession session, long countryId, long genreId) {
        return session.count("SELECT COUNT(*) FROM radio r JOIN radio_genre g ON g.radio_id = r.id"
                + " WHERE r.country_id <> ? AND g.genre_id = ?", countryId, genreId);
    }

    public static long countForCountry(DaoSession session, long countryId) {
        return session.count("SELECT COUNT(*) FROM radio WHERE country_id = ?", countryId);
    }

    /** The stations outside currentCountryId, of genreId and of countryId when these are not null. */
    public static List<Radio> getAllWithFilters(
            DaoSession session, long currentCountryId, Long genreId, Long countryId) {
        List<Object> args = new ArrayList<>(Arrays.asList(currentCountryId));
        String where = "WHERE r.country_id <> ?";
        if (genreId != null) {
            where += " AND r.id IN (SELECT radio_id FROM radio_genre WHERE genre_id = ?)";
            args.add(genreId);
        }
        if (countryId != null) {
            where += " AND r.country_id = ?";
            args.add(countryId);
        }
        return list(session, where + " ORDER BY r.rank", args.toArray());
    }
}
