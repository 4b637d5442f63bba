package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.speed_test.SpeedTestManager
import com.pelmelix.m2sdk.speed_test.legacy.ThroughputConfigUtil
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ThroughputConfigFactory : (Scope, ParametersHolder) -> ThroughputConfigUtil {
    override fun invoke(scope: Scope, params: ParametersHolder) = ThroughputConfigUtil()

    companion object {
        val INSTANCE = ThroughputConfigFactory()
    }
}

internal class SpeedTestManagerFactory : (Scope, ParametersHolder) -> SpeedTestManager {
    override fun invoke(scope: Scope, params: ParametersHolder) = SpeedTestManager(scope.get())

    companion object {
        val INSTANCE = SpeedTestManagerFactory()
    }
}
