/*
 * Loads world-only stations from the repository on an IO coroutine and exposes the state as
 * read-only LiveData: Loading, then Success or Failed. Loading starts once when the model is
 * created, and callers may call loadItems again to retry. Each call posts Loading first. The model
 * also toggles favorites for a chosen item, and the nested factory builds it from the two
 * dependencies.
 */
package com.tordato.countryradios.screens.world

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WorldPlayablesViewModel(
    private val repository: CountryContentRepository,
    private val favoritesUseCase: RecentFavoritesUseCase
) : ViewModel() {

    private val mutableItems = MutableLiveData<AppAsyncRequest>()
    val items: LiveData<AppAsyncRequest> = mutableItems.readOnly

    init {
        loadItems()
    }

    /**
     * postValue is needed because this runs off the main thread. A null result becomes Failed with
     * a message, while a thrown exception becomes Failed carrying the throwable.
     */
    fun loadItems(): Job = viewModelScope.launch(Dispatchers.IO) {
        mutableItems.postValue(AppAsyncRequest.Loading)
        runCatching {
            repository.getWorldOnlyStations().let {
                if (it != null) {
                    AppAsyncRequest.Success(it)
                } else {
                    AppAsyncRequest.Failed("World stations returned null")
                }
            }.also {
                mutableItems.postValue(it)
            }
        }.onFailure {
            mutableItems.postValue(AppAsyncRequest.Failed(it))
        }
    }

    fun toggleFavorite(item: UserSelectable) {
        // The analytics event is sent only when the toggle call returns true.
        if (favoritesUseCase.toggleFavoriteSync(item)) {
            CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
        }
    }

    class Factory(
        private val repository: CountryContentRepository,
        private val favoritesUseCase: RecentFavoritesUseCase
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return WorldPlayablesViewModel(repository, favoritesUseCase) as T
        }

    }
}
