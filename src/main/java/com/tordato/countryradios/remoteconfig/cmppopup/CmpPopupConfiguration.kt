package com.tordato.countryradios.remoteconfig.cmppopup

import org.json.JSONObject

/**
 * The consent popup's settings. Reads `{"show_popup": true, "repeat_after_days": 30}`; a missing
 * or mistyped field throws.
 */
data class CmpPopupConfiguration(val showPopup: Boolean, val repeatAfterDays: Int) {
    companion object {
        val DEFAULT = CmpPopupConfiguration(showPopup = true, repeatAfterDays = 0)

        fun parse(json: String) = JSONObject(json).run {
            CmpPopupConfiguration(getBoolean("show_popup"), getInt("repeat_after_days"))
        }
    }
}
