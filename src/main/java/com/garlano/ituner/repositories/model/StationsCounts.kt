/*
 * Plain rows of an id, a name and a station count, for regions, genres and countries.
 */
package com.garlano.ituner.repositories.model

data class RegionData(val id: Long, val name: String, val count: Long)

data class GenreWithStationsCount(val id: Long, val name: String, val count: Long)

data class CountryWithStationsCount(val id: Long, val name: String, val count: Long)
