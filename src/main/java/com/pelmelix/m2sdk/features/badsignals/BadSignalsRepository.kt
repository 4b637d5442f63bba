/*
 * Declares a class built from a BadSignalsDao, with no members of its own.
 */
package com.pelmelix.m2sdk.features.badsignals

import com.pelmelix.m2sdk.database.daos.BadSignalsDao

class BadSignalsRepository(badSignalsDao: BadSignalsDao)
