/*
 * The Application class. After MyApplication's own setup, onCreate builds the UI remote config and
 * starts M2SDK. The other members are made lazily on first use and kept for the life of the
 * process.
 */
package com.tordato.countryradios

import androidx.lifecycle.LiveData
import com.garlano.ituner.MyApplication
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.pelmelix.m2sdk.M2SDK
import com.tordato.countryradios.analytics.FacebookGoalEvents
import com.tordato.countryradios.common.miniplayer.AutoPlayRadioLiveData
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig

class CountryRadiosApplication : MyApplication() {

    /**
     * Set only in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var uiRemoteConfig: CountryRadiosUIRemoteConfig
        private set

    val playableContentRepository by lazy { UserContentRepository() }

    /** The last station played, else the country's top station; loaded while observed. */
    val autoPlayRadio: LiveData<Radio> by lazy { AutoPlayRadioLiveData() }

    val facebookGoalEvents by lazy { FacebookGoalEvents(this) }

    override fun getBillingPublicKey(): String = getString(R.string.billing_public_key)

    override fun onCreate() {
        super.onCreate()
        uiRemoteConfig = CountryRadiosUIRemoteConfig(this, analyticsManager)
        M2SDK.start(this)
    }

    companion object {
        /**
         * Casts MyApplication's singleton, so it throws ClassCastException when the running app is
         * a different subclass.
         */
        fun getInstance(): CountryRadiosApplication = MyApplication.getInstance() as CountryRadiosApplication

        val instance: CountryRadiosApplication
            /**
             * Renamed for Java because a getInstance() getter would clash with the function above.
             */
            @JvmName("instance") get() = getInstance()
    }
}
