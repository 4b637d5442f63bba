/*
 * Koin definition that builds a new LocationDataSource on each call and ignores the scope and
 * parameters; INSTANCE is the shared function object.
 */
package com.pelmelix.m2sdk

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class LocationDataSourceProvider : Function2<Scope, ParametersHolder, LocationDataSource> {
    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ): LocationDataSource = LocationDataSource()

    companion object {
        val INSTANCE = LocationDataSourceProvider()
    }
}
