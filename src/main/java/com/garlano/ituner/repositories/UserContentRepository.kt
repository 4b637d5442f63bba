/*
 * Keeps favourites as media id strings in the favorite table. The public overloads turn a media id
 * or a selectable item into that string, and the private pair then counts, inserts or deletes its
 * row.
 */
package com.garlano.ituner.repositories

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper

/**
 * Favourites, kept by media id in the station database. Every change sends
 * EventsHelper.USER_SELECTED_UPDATE.
 */
class UserContentRepository {

    fun isFavorite(mediaId: MediaServiceMediaId?): Boolean {
        // A null id is never a favourite and runs no query.
        return mediaId != null && isFavorite(mediaId.toMediaSessionId())
    }

    fun isFavorite(item: UserSelectable): Boolean = isFavorite(mediaIdOf(item))

    fun setFavorite(mediaId: MediaServiceMediaId, favorite: Boolean) {
        setFavorite(mediaId.toMediaSessionId(), favorite)
    }

    fun setFavorite(item: UserSelectable, favorite: Boolean) {
        setFavorite(mediaIdOf(item), favorite)
    }

    // A podcast is no playable, so it is kept as "Podcast:<id>".
    private fun mediaIdOf(item: UserSelectable): String = (item as? Playable)?.mediaID ?: "Podcast:${item.id}"

    private fun isFavorite(mediaId: String): Boolean {
        val session = MyApplication.getInstance().daoSession
        // Any row with this id makes it a favourite. Because media_id is the primary key, there is
        // at most one such row.
        return session.count("SELECT COUNT(*) FROM favorite WHERE media_id = ?", mediaId) > 0
    }

    private fun setFavorite(mediaId: String, favorite: Boolean) {
        val app = MyApplication.getInstance()
        if (favorite) {
            val values = ContentValues().apply { put("media_id", mediaId) }
            // CONFLICT_IGNORE makes marking an existing favourite a no-op instead of an error.
            app.daoSession.database.insertWithOnConflict("favorite", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            // Removing an id that is not stored deletes nothing.
            app.daoSession.database.delete("favorite", "media_id = ?", arrayOf(mediaId))
        }
        // The event is sent after both adding and removing, even when no row changed.
        EventsHelper.sendEvent(app, EventsHelper.USER_SELECTED_UPDATE)
    }
}
