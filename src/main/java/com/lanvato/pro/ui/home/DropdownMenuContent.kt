/*
 * Builds the dropdown entries for changing a ticket's Firestore status, and offers each status
 * except the one the ticket already has. Each entry first collapses the menu through the shared
 * menuExpanded state. It then hands the database, the ticket id, the target status and the current
 * updatingId to applyTicketStatusUpdate, with callbacks that write the new updatingId and any
 * firestoreError back into state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.google.firebase.firestore.FirebaseFirestore

/**
 * The MutableState fields are owned by the caller; this class only reads and writes them.
 */
internal class DropdownMenuContent(
    private val ticket: DeveloperContactTicket,
    private val db: FirebaseFirestore,
    private val menuExpanded: MutableState<Boolean>,
    private val updatingId: MutableState<String?>,
    private val firestoreError: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
        // These status strings must match the ones written on click, and a status outside the
        // three shows all three entries.
        if (ticket.status != "open") {
            DropdownMenuItem(
                text = { Text("Rouvrir le ticket") },
                onClick = {
                    setMenuExpanded(menuExpanded, false)
                    applyTicketStatusUpdate(db, ticket.id, "open", updatingIdValue(updatingId), { setUpdatingId(updatingId, it) }, { setFirestoreError(firestoreError, it) })
                }
            )
        }
        if (ticket.status != "in_review") {
            DropdownMenuItem(
                text = { Text("Marquer en cours") },
                onClick = {
                    setMenuExpanded(menuExpanded, false)
                    applyTicketStatusUpdate(db, ticket.id, "in_review", updatingIdValue(updatingId), { setUpdatingId(updatingId, it) }, { setFirestoreError(firestoreError, it) })
                }
            )
        }
        if (ticket.status != "closed") {
            DropdownMenuItem(
                text = { Text("Fermer le ticket") },
                onClick = {
                    setMenuExpanded(menuExpanded, false)
                    applyTicketStatusUpdate(db, ticket.id, "closed", updatingIdValue(updatingId), { setUpdatingId(updatingId, it) }, { setFirestoreError(firestoreError, it) })
                }
            )
        }
        }
    }
}
