/*
 * Koin definition that builds a new DataStoreDefault on each call and ignores the scope and
 * parameters; INSTANCE is the shared function object.
 */
package com.pelmelix.m2sdk

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class DataStoreDefaultProvider : Function2<Scope, ParametersHolder, DataStoreDefault> {
    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ): DataStoreDefault = DataStoreDefault()

    companion object {
        val INSTANCE = DataStoreDefaultProvider()
    }
}
