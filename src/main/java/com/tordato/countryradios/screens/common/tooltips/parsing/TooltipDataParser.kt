/*
 * Turns the tooltips JSON into TooltipData, keeping array order.
 */
package com.tordato.countryradios.screens.common.tooltips.parsing

import com.tordato.countryradios.screens.common.tooltips.TooltipData
import org.json.JSONObject

object TooltipDataParser {
    val EMPTY = emptyList<TooltipData>()

    /** Reads `{"tooltips": [{"id": "world_tab", "text": "…"}]}`; a missing field throws. */
    fun parseRoot(json: String): List<TooltipData> {
        val items = JSONObject(json).getJSONArray("tooltips")
        // An empty array gives an empty list. An element that is not an object throws
        // JSONException.
        return List(items.length()) { i ->
            items.getJSONObject(i).run { TooltipData(getString("id"), getString("text")) }
        }
    }
}
