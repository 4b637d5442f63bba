package com.pelmelix.m2sdk.business.models

enum class DataCompleteness { USELESS, BASIC, STANDARD }
