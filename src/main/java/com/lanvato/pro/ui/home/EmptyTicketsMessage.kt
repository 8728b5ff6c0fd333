/*
 * Shows a gray placeholder line inside a lazy list when the filtered tickets are empty and no
 * listener error is recorded.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class EmptyTicketsMessage(
    private val filtered: List<DeveloperContactTicket>,
    private val listenError: MutableState<String?>,
    private val tickets: MutableState<List<DeveloperContactTicket>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
        // A recorded listener error suppresses the message, even when filtered is empty.
        if (listenErrorValue(listenError) == null && filtered.isEmpty()) {
            Text(
                text = when {
                    // The full ticket list picks the wording: empty means no tickets exist yet,
                    // otherwise only the filter hides them.
                    ticketsValue(tickets).isEmpty() -> "Aucun ticket pour le moment."
                    else -> "Aucun ticket pour ce filtre."
                },
                modifier = Modifier.padding(vertical = 24.dp),
                color = Color.Gray
            )
        }
        }
    }
}
