/*
 * Declares a class built from a ThroughputConfigUtil, with no members of its own.
 */
package com.pelmelix.m2sdk.speed_test

import com.pelmelix.m2sdk.speed_test.legacy.ThroughputConfigUtil

class SpeedTestManager(throughputConfig: ThroughputConfigUtil)
