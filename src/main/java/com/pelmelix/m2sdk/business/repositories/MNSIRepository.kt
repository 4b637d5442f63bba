/*
 * Hands MNSI records straight to MNSIDao for storage. Of the constructor's seven dependencies,
 * only the DAO is kept as a property.
 */
package com.pelmelix.m2sdk.business.repositories

import android.content.Context
import com.pelmelix.m2sdk.CellInfoSource
import com.pelmelix.m2sdk.business.models.MNSI
import com.pelmelix.m2sdk.database.daos.MNSIDao
import com.pelmelix.m2sdk.features.badsignals.BadSignalsRepository

class MNSIRepository(
    ndtRepository: NDTRepository,
    noSignalMNSIRepository: NoSignalMNSIRepository,
    wifiRepository: WifiRepository,
    private val mnsiDao: MNSIDao,
    cellInfoSource: CellInfoSource,
    context: Context,
    badSignalsRepository: BadSignalsRepository
) : BaseRepository() {
    /**
     * The row id that insert returns, or -1 on failure, is not passed on to the caller.
     */
    fun save(mnsi: MNSI) {
        mnsiDao.insert(mnsi)
    }
}
