package com.garlano.mytuner.dataprovider.db.objects;

import android.location.Location;

/** A station or an episode; its texts are "" when absent. */
public abstract class Playable extends UserSelectable {

    /** location may be null. */
    public abstract String getSubTitle(Location location);

    public abstract String getImageURL();

    public abstract String getMediaID();
}
