package com.pelmelix.m2sdk

/** Radio of a cell; the name is the suffix of its CellInfo/CellIdentity class (CellInfoGsm, ...). */
internal enum class RadioNetworkType { GSM, LTE, NR }
