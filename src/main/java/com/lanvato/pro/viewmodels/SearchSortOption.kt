/*
 * Lists search sort orders, each carrying a localization key for its label.
 */
package com.lanvato.pro.viewmodels

enum class SearchSortOption(val labelKey: String) {
    DISTANCE("search.sort_distance"),
    NEWEST("search.newest"),
    PRICE_ASC("search.price_asc"),
    PRICE_DESC("search.price_desc")
}
