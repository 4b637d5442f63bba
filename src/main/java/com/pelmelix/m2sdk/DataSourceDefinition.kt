/*
 * Koin definition that builds a DataSourceAdapter around the scope's DataSourceDao.
 */
package com.pelmelix.m2sdk

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val DataSourceDefinition = { scope: Scope, _: ParametersHolder -> DataSourceAdapter(scope.get<DataSourceDao>()) }
