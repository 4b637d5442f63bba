/*
 * The World screen's three categories; the category list treats only TOP_BY_GENRE as by genre.
 */
package com.tordato.countryradios.screens.world

enum class WorldPlayablesTopCategory { TOP_BY_GENRE, TOP_BY_COUNTRY, UNDEFINED }
