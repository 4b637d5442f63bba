package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.database.SDKDatabase

class DataSourceDao(val database: SDKDatabase)
