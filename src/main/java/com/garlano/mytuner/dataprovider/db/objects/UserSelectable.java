package com.garlano.mytuner.dataprovider.db.objects;

/** Something the user can pick and mark as a favourite. */
public abstract class UserSelectable {

    public abstract long getId();

    public abstract String getTitle();
}
