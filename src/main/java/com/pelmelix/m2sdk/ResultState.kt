package com.pelmelix.m2sdk

internal class ResultState {
    val missingDataList = mutableListOf<String>()
    var canBeUsed = true
}
