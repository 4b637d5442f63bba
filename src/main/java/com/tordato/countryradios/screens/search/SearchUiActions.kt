/*
 * Actions the search UI reports: choosing a result item, or asking for more results of one content
 * type.
 */
package com.tordato.countryradios.screens.search

import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

interface SearchUiActions{

    data class SelectedListItem(val item: UserSelectable): SearchUiActions

    data class ShowMoreResults(val contentType: Int): SearchUiActions
}
