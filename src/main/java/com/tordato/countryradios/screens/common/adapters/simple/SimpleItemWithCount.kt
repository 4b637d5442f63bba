/*
 * Holds an item's id, display name and number of stations.
 */
package com.tordato.countryradios.screens.common.adapters.simple

data class SimpleItemWithCount(val id: Long, val name: String, val stationsCount : Long)
