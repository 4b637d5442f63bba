package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.business.repositories.ApiKeyRepository
import com.pelmelix.m2sdk.business.repositories.DeviceRepository
import com.pelmelix.m2sdk.business.repositories.LocationRepository
import com.pelmelix.m2sdk.business.repositories.NDTRepository
import com.pelmelix.m2sdk.business.repositories.NoSignalMNSIRepository
import com.pelmelix.m2sdk.features.badsignals.BadSignalsRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin definitions that KoinModuleInit registers; each ignores the parameters.

val LocationRepositoryDefinition = { scope: Scope, _: ParametersHolder ->
    LocationRepository(scope.get(), scope.get())
}

val DeviceRepositoryDefinition = { _: Scope, _: ParametersHolder -> DeviceRepository() }

val ApiKeyRepositoryDefinition = { _: Scope, _: ParametersHolder -> ApiKeyRepository() }

val NdtRepositoryDefinition = { _: Scope, _: ParametersHolder -> NDTRepository() }

val BadSignalsRepositoryDefinition = { scope: Scope, _: ParametersHolder -> BadSignalsRepository(scope.get()) }

val NoSignalMnsiRepositoryDefinition = { _: Scope, _: ParametersHolder -> NoSignalMNSIRepository() }
