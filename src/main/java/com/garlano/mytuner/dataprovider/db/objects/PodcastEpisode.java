/*
 * Reads episode rows joined with their podcast, so each episode carries its podcast's title as its
 * subtitle. It also builds the media id that ties the episode to its podcast. NULL text columns
 * become "", and because of the LEFT JOIN a missing podcast leaves the subtitle empty.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.database.Cursor;
import android.location.Location;

import com.garlano.mytuner.dataprovider.db.DaoSession;

import java.util.List;
import java.util.Objects;

public class PodcastEpisode extends Playable {

    /**
     * The column order must match the constructor's indexes 0 to 5, and the trailing space lets a
     * WHERE clause follow.
     */
    private static final String SELECT = "SELECT e.id, e.podcast_id, e.title, e.image_url, e.stream_url, p.title"
            + " FROM podcast_episode e LEFT JOIN podcast p ON p.id = e.podcast_id ";

    private final long id;
    private final long podcastId;
    private final String title;
    private final String imageUrl;
    private final String streamUrl;
    private final String podcastTitle;

    private PodcastEpisode(Cursor c) {
        id = c.getLong(0);
        podcastId = c.getLong(1);
        title = Objects.toString(c.getString(2), "");
        imageUrl = Objects.toString(c.getString(3), "");
        streamUrl = Objects.toString(c.getString(4), "");
        podcastTitle = Objects.toString(c.getString(5), "");
    }

    @Override
    public long getId() {
        return id;
    }

    public long getPodcastId() {
        return podcastId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** The podcast's title. */
    @Override
    public String getSubTitle(Location location) {
        // The location is not used.
        return podcastTitle;
    }

    @Override
    public String getImageURL() {
        return imageUrl;
    }

    public String getStreamURL() {
        return streamUrl;
    }

    @Override
    public String getMediaID() {
        // For example, episode 7 of podcast 3 gives "PodcastEpisode:7/Podcast:3".
        return "PodcastEpisode:" + id + "/Podcast:" + podcastId;
    }

    public static PodcastEpisode get(DaoSession session, long id) {
        List<PodcastEpisode> found = session.query(PodcastEpisode::new, SELECT + "WHERE e.id = ?", id);
        // Null when no episode has this id.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The episodes of a podcast by publication time. */
    public static List<PodcastEpisode> getForPodcast(DaoSession session, long podcastId, boolean newestFirst) {
        // Without newestFirst the order is ascending, oldest first. Episodes with the same
        // publication time have no set order.
        return session.query(PodcastEpisode::new,
                SELECT + "WHERE e.podcast_id = ? ORDER BY e.published" + (newestFirst ? " DESC" : ""), podcastId);
    }
}
