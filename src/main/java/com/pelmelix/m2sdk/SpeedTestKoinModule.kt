/*
 * Module function that registers ThroughputConfigUtil and SpeedTestManager as singletons, each
 * built by its factory's shared INSTANCE; applying INSTANCE to a Module adds both definitions.
 */
package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.speed_test.SpeedTestManager
import com.pelmelix.m2sdk.speed_test.legacy.ThroughputConfigUtil
import org.koin.core.module.Module

internal class SpeedTestKoinModule : Function1<Module, Unit> {
    override fun invoke(module: Module) {
        module.apply {
            single<ThroughputConfigUtil>(definition = ThroughputConfigFactory.INSTANCE)
            single<SpeedTestManager>(definition = SpeedTestManagerFactory.INSTANCE)
        }
    }

    companion object {
        val INSTANCE = SpeedTestKoinModule()
    }

}
