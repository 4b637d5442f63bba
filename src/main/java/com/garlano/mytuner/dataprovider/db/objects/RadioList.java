package com.garlano.mytuner.dataprovider.db.objects;

import android.database.Cursor;

import com.garlano.mytuner.dataprovider.db.DaoSession;

import java.util.List;

/** A region of a country; a state when is_state is set. */
public class RadioList {

    private final long id;
    private final String name;

    private RadioList(Cursor c) {
        id = c.getLong(0);
        name = c.getString(1);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static boolean hasStates(DaoSession session) {
        return session.count("SELECT COUNT(*) FROM radio_list WHERE is_state = 1") > 0;
    }

    /** The regions that have stations, by name. */
    public static List<RadioList> getAllWithRadios(DaoSession session) {
        return session.query(RadioList::new,
                "SELECT id, name FROM radio_list WHERE id IN (SELECT radio_list_id FROM radio) ORDER BY name");
    }
}
