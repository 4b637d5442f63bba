package com.pelmelix.m2sdk

internal enum class SignalSource { NONE, CELL_INFO, SIGNAL_STRENGTH }
