/*
 * Tests CountryContentRepository and the favourites use case against a database seeded by fill().
 * The seed holds three countries (only the US uses states), two US states with coordinates, one
 * Spanish region without coordinates, two genres and six radios. Each test calls fill() first,
 * then may move the device with locate() or change the default-country preference, and compares
 * the ids the repository returns. Together the tests pin the ordering rules: best (lowest) rank
 * first, distance for near-me lists, names for grouped lists. They also show that a limit of -1
 * returns every match.
 */
package com.garlano.ituner.repositories

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.contentValuesOf
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

// Stations of the US (in states), Spain (in a region) and France, the default country being the
// device's (US).
@RunWith(RobolectricTestRunner::class)
class StationDatabaseTest {

    private val app = MyApplication.getInstance()
    /**
     * The repository reads the location through GetLastLocationAny, so locate() changes what its
     * location-based queries see.
     */
    private val repository = CountryContentRepository(GetLastLocationAny)

    /**
     * insertOrThrow fails the test at once on a rejected row, such as a duplicate id; null values
     * become SQL NULL.
     */
    private fun insert(table: String, vararg values: Pair<String, Any?>) {
        app.daoSession.database.insertOrThrow(table, null, contentValuesOf(*values))
    }

    /**
     * Writes one radio row plus one radio_genre row per genre id; list null leaves the station
     * outside any region.
     */
    private fun radio(id: Int, name: String, country: Int, list: Int?, rank: Int, lat: Double?, lon: Double?,
                      vararg genres: Int) {
        insert("radio", "id" to id, "name" to name, "country_id" to country, "radio_list_id" to list,
            "rank" to rank, "latitude" to lat, "longitude" to lon)
        genres.forEach { insert("radio_genre", "radio_id" to id, "genre_id" to it) }
    }

    private fun fill() {
        listOf(Triple(1, "United States", "US"), Triple(2, "Spain", "ES"), Triple(3, "France", "FR")).forEach {
            // use_states is true only for the US (id 1).
            insert("country", "id" to it.first, "name" to it.second, "code" to it.third,
                "use_states" to (it.first == 1))
        }
        listOf(Triple(10, "California", 36.7 to -119.4), Triple(11, "New York", 43.0 to -75.0)).forEach {
            insert("radio_list", "id" to it.first, "name" to it.second, "country_id" to 1, "is_state" to 1,
                "latitude" to it.third.first, "longitude" to it.third.second)
        }
        // Madrid is a region (is_state 0) with no coordinates.
        insert("radio_list", "id" to 20, "name" to "Madrid", "country_id" to 2, "is_state" to 0)
        insert("genre", "id" to 1, "name" to "Rock")
        insert("genre", "id" to 2, "name" to "Jazz")
        // Ranks rise from 1 to 6 in the order 101, 100, 102, 201, 200, 300, which fixes every
        // rank-ordered expectation below. 201 has no coordinates and 300 has no region.
        radio(100, "KCal Rock", 1, 10, 2, 34.0, -118.0, 1)
        radio(101, "KCal Jazz", 1, 10, 1, 37.7, -122.4, 2)
        radio(102, "NY News", 1, 11, 3, 40.7, -74.0)
        radio(200, "Radio Madrid", 2, 20, 5, 40.4, -3.7, 1)
        radio(201, "Jazz ES", 2, 20, 4, null, null, 2)
        radio(300, "Paris FM", 3, null, 6, 48.8, 2.3, 1, 2)
    }

    /**
     * Grants fine location first, then simulates a GPS fix through the LocationManager shadow.
     */
    private fun locate(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = 1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    private fun setDefaultCountryCode(code: String) {
        // commit() writes synchronously, so the next repository call already sees the new code.
        app.preferences.edit().putString("default_country_code", code).commit()
    }

    private fun List<Radio>.ids() = map { it.id }

    @Test
    fun topStationsComeFromTheNearestStateTheCountryOrTheWorld() {
        fill()
        // Without a location, the whole default country comes back in rank order.
        assertEquals(listOf(101L, 100L, 102L), repository.getTopStations(-1).ids())
        locate(34.0, -118.0)
        // 34.0, -118.0 is nearer California's centre (36.7, -119.4) than New York's, so only
        // California's two stations are returned.
        assertEquals(listOf(101L, 100L), repository.getTopStations(5).ids())
        locate(40.7, -74.0)
        assertEquals(listOf(102L), repository.getTopStations(5).ids())
        setDefaultCountryCode("es")
        // Lower-case "es" still selects Spain. Spain uses no states, so the country's best
        // station, 201 (rank 4), fills the limit of 1.
        assertEquals(listOf(201L), repository.getTopStations(1).ids())
        setDefaultCountryCode("XX")
        // No country has code XX, so the fallback is every station worldwide in rank order.
        assertEquals(listOf(101L, 100L, 102L, 201L, 200L, 300L), repository.getTopStations(-1).ids())
    }

    @Test
    fun nearMeStationsGoByDistanceAndNeedALocation() {
        fill()
        // With no location known, near-me is empty rather than falling back.
        assertEquals(emptyList<Radio>(), repository.getNearMeStations(5))
        locate(40.7, -74.0)
        // From New York, 102 is at distance 0, then Los Angeles (~3940 km), San Francisco (~4130
        // km), Madrid and Paris. 201 has no coordinates and is left out.
        assertEquals(listOf(102L, 100L, 101L, 200L, 300L), repository.getNearMeStations(-1).ids())
        val radio = repository.getNearMeStations(2)[1]
        // With no location the subtitle is the region name; with one it adds the distance from New
        // York to 34.0, -118.0, which lands in the 3900s of km.
        assertEquals("California", radio.getSubTitle(null))
        assertTrue(radio.getSubTitle(GetLastLocationAny()).matches(Regex("California, 39\\d\\d km")))
        // A station without a region falls back to its country's name.
        assertEquals("France", Radio.get(app.daoSession, 300).getSubTitle(null))
    }

    @Test
    fun regionsAndStationsById() {
        fill()
        assertTrue(repository.hasStationsByRegions())
        // Regions of all countries are listed by name, each with its number of stations.
        assertEquals(listOf("California" to 2L, "Madrid" to 2L, "New York" to 1L),
            repository.getStationRegions().map { it.name to it.count })
        assertEquals(listOf(101L, 100L), repository.getStationsFromRegion(10, 5).ids())
        assertEquals(listOf(101L), repository.getStationsFromRegion(10, 1).ids()) // the limit, best rank first
        // Keeps the order of the requested ids and drops the unknown id 999.
        assertEquals(listOf(300L, 100L), repository.getStationsWithIdsSorted(listOf(300, 999, 100)).ids())
        // Returns a map keyed by station id.
        assertEquals(setOf(100L, 200L), repository.getStationsWithIds(listOf(100, 200)).keys)
    }

    @Test
    fun worldListsLeaveOutTheDefaultCountry() {
        fill()
        // US stations are excluded; the rest follow rank order.
        assertEquals(listOf(201L, 200L, 300L), repository.getWorldOnlyStations().ids())
        // Only non-US stations count: Rock has 200 and 300, Jazz has 201 and 300.
        assertEquals(listOf("Jazz" to 2L, "Rock" to 2L), repository.getActiveGenres().map { it.name to it.count })
        assertEquals(listOf("France" to 1L, "Spain" to 2L),
            repository.getWorldCountriesWithStations().map { it.name to it.count })
        assertEquals(listOf(201L, 200L, 300L), repository.getWorldStationsWithFilters(null, null).ids())
        // The first argument filters by genre and the second by country: genre 1 gives 200 and
        // 300; adding country 2 leaves 200.
        assertEquals(listOf(200L, 300L), repository.getWorldStationsWithFilters(1, null).ids())
        assertEquals(listOf(200L), repository.getWorldStationsWithFilters(1, 2).ids())
        assertEquals(listOf(300L), repository.getWorldStationsWithFilters(null, 3).ids())
    }

    @Test
    fun searchFindsTheBestLocalStation() {
        fill()
        // The match ignores case, and among the two KCal stations the better rank, 101, wins.
        assertEquals(101L, repository.searchLocalStation("kcal")?.id)
        // Radio Madrid is not in the default country, so it is not a local result.
        assertNull(repository.searchLocalStation("Madrid"))
        // Jazz ES is Spanish, so "jazz" finds KCal Jazz; its media id has the form Radio:<id>.
        assertEquals("Radio:101", repository.searchLocalStation("jazz")?.mediaID)
    }

    @Test
    fun podcastsOfTheCountryAndEpisodesNewestFirst() {
        fill()
        insert("podcast", "id" to 1, "title" to "Talk", "country_code" to "US")
        insert("podcast", "id" to 2, "title" to "Charla", "country_code" to "ES")
        insert("podcast_episode", "id" to 5, "podcast_id" to 1, "title" to "Old", "published" to 1)
        insert("podcast_episode", "id" to 6, "podcast_id" to 1, "title" to "New", "published" to 2,
            "stream_url" to "http://e/6")
        // Only podcasts whose country_code matches the default country are listed.
        assertEquals(listOf("Talk"), repository.getPodcasts().map { it.title })
        // Episodes are ordered by published, highest first.
        assertEquals(listOf("New", "Old"), repository.getPodcastEpisodes(1).map { it.title })
        val episode = PodcastEpisode.get(app.daoSession, 6)
        // The media id chains episode and podcast ids; the subtitle is the podcast title; a
        // missing image_url reads as "".
        assertEquals(listOf("PodcastEpisode:6/Podcast:1", "Talk", "http://e/6", ""),
            listOf(episode.mediaID, episode.getSubTitle(null), episode.streamURL, episode.imageURL))
    }

    @Test
    fun withoutTheDefaultCountry() {
        fill()
        setDefaultCountryCode("XX")
        // With no matching country, getDefaultCountry reports -1.
        assertEquals(-1L, Preferences.getDefaultCountry())
        assertEquals(emptyList<Radio>(), repository.getWorldOnlyStations())
        assertNull(repository.searchLocalStation("kcal"))
        assertTrue(repository.getPodcasts().isEmpty())
        // These three queries are expected to throw a RuntimeException instead of returning an
        // empty result.
        listOf({ repository.getActiveGenres() }, { repository.getWorldCountriesWithStations() },
            { repository.getWorldStationsWithFilters(null, null) }).forEach {
            assertTrue(runCatching(it).exceptionOrNull() is RuntimeException)
        }
    }

    @Test
    fun toggledFavoritesAreStoredAndAnnounced() {
        fill()
        val events = mutableListOf<String?>()
        // Collects the action of each USER_SELECTED_UPDATE broadcast.
        EventsHelper.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                events += intent?.action
            }
        }, EventsHelper.USER_SELECTED_UPDATE)
        val reported = mutableListOf<String>()
        // Records the name of every AnalyticsManager2 method the use case calls.
        val analytics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsManager2::class.java)) {
                _, method, _ -> reported.add(method.name)
        } as AnalyticsManager2
        val useCase = RecentFavoritesUseCase(UserContentRepository(), PodcastsRepository, analytics)
        val radio = Radio.get(app.daoSession, 200)

        // The first toggle adds the favourite and returns true; the second removes it and returns
        // false.
        assertTrue(useCase.toggleFavoriteSync(radio))
        assertTrue(UserContentRepository().isFavorite(MediaServiceMediaId.RadioId(200)))
        assertFalse(useCase.toggleFavoriteSync(radio))
        assertFalse(UserContentRepository().isFavorite(radio))
        // Broadcasts are delivered on the main looper, so it must be idled before counting them.
        shadowOf(Looper.getMainLooper()).idle()
        // One broadcast per toggle, both for adding and for removing.
        assertEquals(listOf(EventsHelper.USER_SELECTED_UPDATE, EventsHelper.USER_SELECTED_UPDATE), events)
        // Only adding is reported to analytics.
        assertEquals(listOf("addedToFavorites"), reported)
    }
}
