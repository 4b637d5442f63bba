/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.pelmelix.m2sdk.speed_test.legacy

class ThroughputConfigUtil
