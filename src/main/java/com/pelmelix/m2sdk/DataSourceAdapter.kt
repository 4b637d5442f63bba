package com.pelmelix.m2sdk

class DataSourceAdapter(val dao: DataSourceDao)
