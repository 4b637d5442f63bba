package com.pelmelix.m2sdk

class DataStoreDefault
