/*
 * Supplies the radio and podcast lists the app shows, chosen by the user's saved country, the
 * nearest state or location, a region, a genre or other countries. Each method takes the DAO
 * session from the application singleton and hands the query to static helpers on the database
 * objects or to PodcastsRepository. The country code is read from preferences again on each call
 * through currentCountryCode, so a changed preference applies to the next call. Methods that look
 * up the country differ when no matching row exists: some fall back, some return an empty list,
 * and some throw.
 */
package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.model.CountryWithStationsCount
import com.garlano.ituner.repositories.model.GenreWithStationsCount
import com.garlano.ituner.repositories.model.RegionData
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.Country
import com.garlano.mytuner.dataprovider.db.objects.Genre
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.RadioList

/**
 * getLocation is called as a function each time a location is needed, and its result can be null.
 */
class CountryContentRepository(private val getLocation: GetLastLocationAny) {

    fun getTopStations(maxCount: Int): List<Radio> {
        val daoSession = MyApplication.getInstance().daoSession
        val country = Country.getByCountryCode(daoSession, currentCountryCode)
        // A negative maxCount is replaced by a cap of 1000, so -1 gives 1000 while 0 is passed on
        // as 0.
        val count = if (maxCount >= 0) maxCount else 1000
        // If no country row matches the saved code, the method uses the global top list. Countries
        // with useStates use the nearest state, and all others use the country's own top list.
        return if (country == null) {
            // Something wrong has happened when we are trying to find the user country
            Radio.getTop(daoSession, count)
        } else if (country.useStates) {
            // The location can be null here and is passed to getTopForNearestState without a
            // check.
            val location = getLocation()
            Radio.getTopForNearestState(daoSession, country.id, location, count)
        } else {
            Radio.getTopForCountry(daoSession, country.id, count)
        }
    }

    fun getNearMeStations(maxCount: Int): List<Radio> {
        val loc = getLocation()
        // With no location, no query runs and the result is empty.
        return if (loc == null) {
            emptyList()
        } else {
            val count = if (maxCount >= 0) maxCount else 1000
            Radio.getClosest(
                MyApplication.getInstance().daoSession,
                loc,
                count,
            ) ?: emptyList()
        }
    }

    fun hasStationsByRegions(): Boolean {
        return RadioList.hasStates(MyApplication.getInstance().daoSession)
    }

    fun getStationRegions(): List<RegionData> {
        val daoSession = MyApplication.getInstance().daoSession
        val radioLists = RadioList.getAllWithRadios(daoSession)
        val result = ArrayList<RegionData>(10)
        // One count query runs per radio list, so the cost grows with the number of regions; the
        // capacity of 10 only sizes the list at the start.
        radioLists.forEach { radioList ->
            val stationCount = Radio.countForRadioList(daoSession, radioList.id)
            result += RegionData(radioList.id, radioList.name, stationCount)
        }
        return result
    }

    fun getStationsFromRegion(regionId: Long, maxCount: Int): List<Radio> {
        // Unlike the other methods, a negative maxCount is passed on as -1 instead of being capped
        // at 1000.
        val count = if (maxCount >= 0) maxCount else -1
        return Radio.getAllForRadioList(MyApplication.getInstance().daoSession, regionId, count)
    }

    fun getStationsWithIdsSorted(ids: List<Long>): List<Radio> {
        return Radio.getAllForIdsSorted(MyApplication.getInstance().daoSession, ids)
    }

    /**
     * Returns a map keyed by station ID, while getStationsWithIdsSorted returns a list.
     */
    fun getStationsWithIds(ids: List<Long>): HashMap<Long, Radio> {
        return Radio.getAllForIds(MyApplication.getInstance().daoSession, ids)
    }

    fun getWorldOnlyStations(): List<Radio> {
        val daoSession = MyApplication.getInstance().daoSession
        val country = Country.getByCountryCode(daoSession, currentCountryCode) ?: return emptyList()
        // Asks for at most 1000 stations that are not local to the saved country.
        return Radio.getTopNonLocalRadios(daoSession, country.id, 1000)
    }

    fun searchLocalStation(query: String): Radio? {
        return Radio.searchRadio(
            MyApplication.getInstance().daoSession,
            query,
            Preferences.getDefaultCountry()
        )
    }

    fun getPodcasts(): List<Podcast> {
        val daoSession = MyApplication.getInstance().daoSession
        val country = Country.getByCountryCode(daoSession, currentCountryCode) ?: return emptyList()
        // A null result from PodcastsRepository becomes an empty list.
        return PodcastsRepository.getPodcasts(country.code) ?: emptyList()
    }

    fun getPodcastEpisodes(podcastId: Long): List<PodcastEpisode> {
        return PodcastsRepository.getEpisodesForPodcast(podcastId, true) ?: emptyList()
    }

    fun getActiveGenres(): List<GenreWithStationsCount> {
        val daoSession = MyApplication.getInstance().daoSession
        // A missing country here throws instead of returning an empty list, so callers must handle
        // the exception; the same rule holds in the two methods below.
        val country = Country.getByCountryCode(daoSession, currentCountryCode) ?: throw RuntimeException("Null country when getting list of genres!")
        val genres = Genre.getAllWithRadiosOutsideCountry(daoSession, country.id)
        return genres?.map{
            // One station-count query runs for each genre returned.
            val stationsCount = Radio.countForGenreOutsideCountry(daoSession, country.id, it.id)
            GenreWithStationsCount(it.id, it.name, stationsCount)
        } ?: emptyList()
    }

    fun getWorldCountriesWithStations(): List<CountryWithStationsCount> {
        val daoSession = MyApplication.getInstance().daoSession
        val currentCountry = Country.getByCountryCode(daoSession, currentCountryCode) ?: throw RuntimeException("Null country when getting list of genres!")
        // The saved country is excluded, and each remaining country gets its own count query.
        return Country.getAllWithStationsExceptId(daoSession, currentCountry.id)?.map { country ->
            val stationsCount = Radio.countForCountry(daoSession, country.id)
            CountryWithStationsCount(country.id, country.name, stationsCount)
        } ?: emptyList()
    }

    fun getWorldStationsWithFilters(genreId: Long?, countryId: Long?): List<Radio> {
        val daoSession = MyApplication.getInstance().daoSession
        val currentCountry = Country.getByCountryCode(daoSession, currentCountryCode) ?: throw RuntimeException("Null country when getting list of genres!")
        // A null genreId or countryId is passed straight to getAllWithFilters.
        return Radio.getAllWithFilters(daoSession, currentCountry.id, genreId, countryId) ?: emptyList()
    }

    /**
     * This is a getter, not a stored field, so each access reads the preference again.
     */
    private val currentCountryCode: String get() = Preferences.getDefaultCountryCode(false)
}
