package com.tordato.countryradios.common.usecases

import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.stats.CountInterstitialsAdsRatio

/** Called by every play click; a click that started playback counts as a successful play. */
object ClickedPlayUseCase {

    operator fun invoke(startedPlaying: Boolean) {
        if (startedPlaying) CountInterstitialsAdsRatio.onPlaySuccess(MyApplication.getInstance().preferences)
    }
}
