/*
 * Koin definition for MNSIRepository. It takes the NDT, no-signal, Wi-Fi and bad-signals
 * repositories, the MNSI DAO, the CellInfoSource and the Context from the scope, and passes them
 * to the constructor in that order. The nullable parameters are never read. INSTANCE is the single
 * function object to register, so every resolution goes through the same builder.
 */
package com.pelmelix.m2sdk

import android.content.Context
import com.pelmelix.m2sdk.business.repositories.MNSIRepository
import com.pelmelix.m2sdk.business.repositories.NDTRepository
import com.pelmelix.m2sdk.business.repositories.NoSignalMNSIRepository
import com.pelmelix.m2sdk.business.repositories.WifiRepository
import com.pelmelix.m2sdk.database.daos.MNSIDao
import com.pelmelix.m2sdk.features.badsignals.BadSignalsRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class MnsiRepositoryDefinition : Function2<Scope, ParametersHolder?, MNSIRepository> {
    override fun invoke(scope: Scope, params: ParametersHolder?) =
        MNSIRepository(
            scope.get<NDTRepository>(),
            scope.get<NoSignalMNSIRepository>(),
            scope.get<WifiRepository>(),
            scope.get<MNSIDao>(),
            scope.get<CellInfoSource>(),
            scope.get<Context>(),
            scope.get<BadSignalsRepository>()
        ).also {
            // Every repository built here has setTesting(false) applied before it is handed out.
            it.setTesting(false)
        }

    companion object {
        val INSTANCE = MnsiRepositoryDefinition()
    }
}
