/*
 * Declares a BaseRepository subclass built from a WifiDao, with no members of its own.
 */
package com.pelmelix.m2sdk.business.repositories

import com.pelmelix.m2sdk.database.daos.WifiDao

class WifiRepository(wifiDao: WifiDao) : BaseRepository()
