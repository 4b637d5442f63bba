package com.tordato.countryradios.screens.main

import androidx.fragment.app.FragmentActivity
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.stats.CountInterstitialsAdsRatio
import com.tordato.countryradios.R

/**
 * The launcher: the navigation host (World screen first) above the mini player.
 */
class MainActivity : FragmentActivity(R.layout.activity_main) {

    override fun onDestroy() {
        // A finishing launcher ends the app's session.
        if (isFinishing) {
            CountInterstitialsAdsRatio.onSessionFinished(MyApplication.getInstance().preferences)
        }
        super.onDestroy()
    }
}
