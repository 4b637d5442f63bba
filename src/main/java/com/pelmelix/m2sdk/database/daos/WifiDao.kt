/*
 * Declares a class that holds an SDKDatabase and has no other members.
 */
package com.pelmelix.m2sdk.database.daos

import com.pelmelix.m2sdk.database.SDKDatabase

class WifiDao(val database: SDKDatabase)
