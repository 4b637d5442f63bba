package com.pelmelix.m2sdk

class CellDataRepository(val handler: CellDataHandler)
