package com.tordato.countryradios.common.miniplayer

import androidx.lifecycle.LiveData
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.MediaService2Presenter
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.Radio

/** The last radio played, else the country's top station; looked up each time it is observed. */
class AutoPlayRadioLiveData : LiveData<Radio>() {

    override fun onActive() {
        val app = MyApplication.getInstance()
        val lastRadioId = app.preferences.getLong(MediaService2Presenter.PREF_LAST_RADIO_ID, -1)
        postValue(Radio.get(app.daoSession, lastRadioId)
            ?: CountryContentRepository(GetLastLocationAny).getTopStations(1).firstOrNull())
    }
}
