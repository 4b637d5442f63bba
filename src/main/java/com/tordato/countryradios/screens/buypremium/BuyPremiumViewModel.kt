/*
 * Fetches the price of the "pro_upgrade" product from the billing module and publishes it as an
 * AppAsyncRequest stream: Loading first, then either Success with the price or Failed with a
 * message or the thrown error. Loading starts once when the view model is built and can be
 * repeated by calling loadPriceData again. The nested Factory supplies the billing module.
 */
package com.tordato.countryradios.screens.buypremium

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BuyPremiumViewModel (private val billing: BillingModule) : ViewModel() {

    private val _priceData = MutableLiveData<AppAsyncRequest>()
    val priceData: LiveData<AppAsyncRequest> = _priceData.readOnly

    init {
        loadPriceData()
    }

    fun loadPriceData() {

        // This runs on the IO dispatcher, so every update uses postValue, which hands the value to
        // the main thread instead of setting it directly.
        viewModelScope.launch(Dispatchers.IO) {

            _priceData.postValue(AppAsyncRequest.Loading)

            try {
                val successValue: AppSkuPrice? = billing.getPriceData("pro_upgrade")
                if (successValue == null) {
                    val msg = "getPriceData() returned null"
                    _priceData.postValue(AppAsyncRequest.Failed(msg))
                    return@launch
                }

                // Holds the Success back by one second after the price arrives.
                delay(1000)
                _priceData.postValue(AppAsyncRequest.Success(successValue))
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                _priceData.postValue(AppAsyncRequest.Failed(t))
            }
        }

    }

    class Factory(private val billing: BillingModule) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BuyPremiumViewModel(billing) as T
        }
    }
}
