/*
 * Koin definition that takes the SDKDatabase from the scope and returns its badSignalsDao; the
 * shared INSTANCE is the function object to register.
 */
package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.database.SDKDatabase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BadSignalsDaoProvider : Function2<Scope, ParametersHolder, Any> {
    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ) = scope.get<SDKDatabase>().badSignalsDao()

    companion object {
        val INSTANCE = BadSignalsDaoProvider()
    }
}
