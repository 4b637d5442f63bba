package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.speed_test.SpeedTestManager
import com.pelmelix.m2sdk.speed_test.legacy.ThroughputConfigUtil
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ThroughputConfigFactory : (Scope, ParametersHolder) -> ThroughputConfigUtil {
    override fun invoke(p1: Scope, p2: ParametersHolder) = ThroughputConfigUtil()

    companion object {
        val INSTANCE = ThroughputConfigFactory()
    }
}

internal class SpeedTestManagerFactory : (Scope, ParametersHolder) -> SpeedTestManager {
    override fun invoke(p1: Scope, p2: ParametersHolder) = SpeedTestManager(p1.get())

    companion object {
        val INSTANCE = SpeedTestManagerFactory()
    }
}
