package com.pelmelix.m2sdk

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition that builds a [CellDataRepository]
 * from the [CellDataHandler] resolved in the given scope.
 */
object DataHandlerFactory {
    /**
     * Resolves CellDataHandler from the scope each time Koin invokes this definition.
     */
    val instance = { scope: Scope, parametersHolder: ParametersHolder ->
        CellDataRepository(scope.get(CellDataHandler::class))
    }
}
