package com.tordato.countryradios.remoteconfig.nearme

import com.garlano.ituner.analytics2.AnalyticsManager2.LocationPermissionTestBranch
import org.json.JSONObject

/** Where the location-permission popup is shown. */
data class NearMePopupRemoteConfig(val branch: LocationPermissionTestBranch) {
    companion object {
        val DEFAULT = NearMePopupRemoteConfig(LocationPermissionTestBranch.NO_POPUP)
    }
}

object NearMePopupParser {
    /** Reads `{"branch": "POPUP_INSIDE_NEAR_ME"}` (a LocationPermissionTestBranch name); anything else throws. */
    fun parse(json: String) =
        NearMePopupRemoteConfig(LocationPermissionTestBranch.valueOf(JSONObject(json).getString("branch")))
}
