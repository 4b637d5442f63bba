package com.pelmelix.m2sdk.external

import android.content.Context
import com.pelmelix.m2sdk.business.models.MNSI
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's latest state: the last built record and the telephony status rows of each subscription.
 */
class SDKState private constructor() {
    @Volatile
    var rawMNSI: MNSI? = null
    val simRows = ConcurrentHashMap<Int, List<String>>()

    fun sim(rows: List<String>, context: Context, subscriptionId: Int) {
        simRows[subscriptionId] = rows.toList()
    }

    companion object {
        val instance = SDKState()
    }
}
