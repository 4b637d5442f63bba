/*
 * Loads the world stations filtered by an optional genre and an optional country on the IO
 * dispatcher, and reports each load as AppAsyncRequest states through LiveData. The factory builds
 * this view model for any requested class.
 */
package com.tordato.countryradios.screens.world.filterlist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The world stations of one genre and/or country; the fragment toggles favourites itself. */
class WorldPlayablesFilterListViewModel(
    private val repository: CountryContentRepository,
    favoritesUseCase: RecentFavoritesUseCase,
) : ViewModel() {

    /**
     * Written only here; observers get the read-only view below.
     */
    private val mutableRadios = MutableLiveData<AppAsyncRequest>()
    val radios: LiveData<AppAsyncRequest> = mutableRadios.readOnly

    /** Posts Loading, then Success with the radios or Failed. */
    fun loadItems(genreId: Long?, countryId: Long?): Job = viewModelScope.launch(Dispatchers.IO) {
        // postValue is used because this runs off the main thread. LiveData's postValue can merge
        // values posted before the main thread handles them, so an observer may see only the final
        // state.
        mutableRadios.postValue(AppAsyncRequest.Loading)
        // Any exception from the query becomes Failed carrying the throwable, so the coroutine
        // ends with a state posted rather than a crash.
        mutableRadios.postValue(
            runCatching { AppAsyncRequest.Success(repository.getWorldStationsWithFilters(genreId, countryId)) }
                .getOrElse { AppAsyncRequest.Failed(it) }
        )
    }

    /**
     * Returns this view model whatever class is requested, hence the unchecked cast.
     */
    class Factory(
        private val repository: CountryContentRepository,
        private val favoritesUseCase: RecentFavoritesUseCase,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(c: Class<T>): T =
            WorldPlayablesFilterListViewModel(repository, favoritesUseCase) as T
    }
}
