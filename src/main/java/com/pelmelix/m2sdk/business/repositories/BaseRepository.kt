package com.pelmelix.m2sdk.business.repositories

abstract class BaseRepository {
    var testMode = false
        private set

    fun setTesting(testing: Boolean) {
        testMode = testing
    }
}
