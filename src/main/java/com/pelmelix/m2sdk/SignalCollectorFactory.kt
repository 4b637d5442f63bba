/*
 * A Koin factory function that builds a CellDataHandler by resolving each constructor argument
 * from the given scope; the parameters holder is not used.
 */
package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.business.repositories.LocationRepository
import com.pelmelix.m2sdk.business.repositories.MNSIRepository
import com.pelmelix.m2sdk.business.repositories.NoSignalMNSIRepository
import com.pelmelix.m2sdk.speed_test.SpeedTestManager

import android.content.Context

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SignalCollectorFactory : (Scope, ParametersHolder) -> CellDataHandler {
    /**
     * The untyped get() calls take their type from the CellDataHandler constructor parameter at
     * that position.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): CellDataHandler =
        CellDataHandler(
            scope.get<Context>(),
            scope.get<MNSIRepository>(),
            scope.get<NoSignalMNSIRepository>(),
            scope.get(),
            scope.get<LocationRepository>(),
            scope.get(),
            scope.get(),
            scope.get<SpeedTestManager>(),
        )
}
