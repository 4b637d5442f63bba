package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.business.repositories.ApiKeyRepository
import com.pelmelix.m2sdk.business.repositories.DeviceRepository
import com.pelmelix.m2sdk.business.repositories.LocationRepository
import com.pelmelix.m2sdk.business.repositories.MNSIRepository
import com.pelmelix.m2sdk.business.repositories.NDTRepository
import com.pelmelix.m2sdk.business.repositories.NoSignalMNSIRepository
import com.pelmelix.m2sdk.business.repositories.WifiRepository
import com.pelmelix.m2sdk.features.badsignals.BadSignalsRepository
import org.koin.core.module.Module

/**
 * Koin module initialization for the SDK repositories.
 */
val KoinModuleInit: Module.() -> Unit = {
    // Define factories and singletons here
    single<LocationRepository>(definition = LocationRepositoryDefinition)
    // A single shares one instance per Koin container, while a factory builds a fresh instance on
    // every resolution.
    single<DeviceRepository>(definition = DeviceRepositoryDefinition)
    factory<ApiKeyRepository>(definition = ApiKeyRepositoryDefinition)
    factory<NDTRepository>(definition = NdtRepositoryDefinition)
    // MNSIRepository is a single, so all consumers share one instance.
    single<MNSIRepository>(definition = MnsiRepositoryDefinition.INSTANCE)
    factory<BadSignalsRepository>(definition = BadSignalsRepositoryDefinition)
    factory<NoSignalMNSIRepository>(definition = NoSignalMnsiRepositoryDefinition)
    // A factory, so every injection gets a new WifiRepository with setTesting(false) applied again.
    factory<WifiRepository>(definition = WifiRepositoryDefinition)
}
