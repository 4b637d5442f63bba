/*
 * Turns one MNSI into a row of the mnsi table made in SDKDatabase.onCreate and inserts it through
 * the helper's writable database.
 */
package com.pelmelix.m2sdk.database.daos

import android.content.ContentValues
import com.pelmelix.m2sdk.business.models.MNSI
import com.pelmelix.m2sdk.database.SDKDatabase

class MNSIDao(private val database: SDKDatabase) {
    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. The first writableDatabase
     * call creates the file.
     */
    fun insert(mnsi: MNSI): Long = database.writableDatabase.insert("mnsi", null, ContentValues().apply {
        put("time_stamp", mnsi.timeStamp)
        put("subscriber", mnsi.subscriber)
        put("sim_slot", mnsi.simSlot)
        put("network_type", mnsi.networkGlobalType)
        put("mcc", mnsi.networkMcc)
        put("mnc", mnsi.networkMnc)
        put("cell_identifier", mnsi.cellIdentifier)
        put("dbm", mnsi.dbm)
        put("level", mnsi.level)
        put("latitude", mnsi.latitude)
        put("longitude", mnsi.longitude)
        put("accuracy", mnsi.accuracy)
        put("completeness", mnsi.completeness.name)
    })
}
