package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.business.repositories.WifiRepository
import com.pelmelix.m2sdk.database.daos.WifiDao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition that resolves WifiDao from the scope and ignores the parameters.
 */
val WifiRepositoryDefinition = { scope: Scope, _: ParametersHolder ->
    WifiRepository(
        scope.get<WifiDao>()
    ).apply {
        // Applied to every instance this definition builds, before it is returned: production mode.
        setTesting(false)
    }
}
