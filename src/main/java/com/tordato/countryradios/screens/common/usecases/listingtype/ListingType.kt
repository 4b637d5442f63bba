/*
 * The two listing types that GetListingTypeUseCase maps the stored grid flag to.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

enum class ListingType { LIST, GRID }
