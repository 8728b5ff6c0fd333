/*
 * Ticket filter choices, each paired with a French label string.
 */
package com.lanvato.pro.ui.home

internal enum class TicketFilter(val label: String) {
    ALL("Tous"),
    OPEN("Ouverts"),
    IN_REVIEW("En revue"),
    CLOSED("Fermés")
}
