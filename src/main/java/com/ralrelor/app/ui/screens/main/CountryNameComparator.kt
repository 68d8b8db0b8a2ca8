/*
 * Orders country items alphabetically by countryName using Kotlin's null-safe compareValues.
 */
package com.ralrelor.app.ui.screens.main

import com.ralrelor.app.data.models.ServerListItem

// Comparator for country items sorted by countryName.
class CountryNameComparator : Comparator<ServerListItem.CountryItemData> {
    override fun compare(a: ServerListItem.CountryItemData, b: ServerListItem.CountryItemData): Int {
        // A null countryName sorts before any non-null name.
        return compareValues(a.countryName, b.countryName)
    }
}
