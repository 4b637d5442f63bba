package com.tordato.countryradios.screens.common.tooltips

/** One tooltip: the screen element it points at and its text. */
data class TooltipData(val id: String, val text: String)
