package com.lanvato.pro.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Moves a developer ticket to [status]. Nothing starts while another ticket is being updated; the
 * updating id is cleared when the write ends, and a failure is reported.
 */
internal fun applyTicketStatusUpdate(
    db: FirebaseFirestore,
    ticketId: String,
    status: String,
    currentlyUpdatingId: String?,
    setUpdatingId: (String?) -> Unit,
    setError: (String?) -> Unit
) {
    if (currentlyUpdatingId != null) return
    setUpdatingId(ticketId)
    setError(null)
    db.collection("developerContactMessages").document(ticketId)
        .update(mapOf("status" to status, "updatedAt" to FieldValue.serverTimestamp()))
        .addOnCompleteListener { task ->
            setUpdatingId(null)
            task.exception?.let { setError("Mise à jour impossible: ${it.localizedMessage}") }
        }
}

/** A dot in the ticket's status colour. */
@Composable
internal fun TicketStatusDot(ticket: DeveloperContactTicket) {
    Box(Modifier.size(8.dp).background(ticket.statusAccent(), CircleShape))
}

/** The status actions of a ticket's menu. */
@Composable
internal fun ColumnScope.DeveloperContactMenuItems(
    ticket: DeveloperContactTicket,
    db: FirebaseFirestore,
    menuExpanded: MutableState<Boolean>,
    updatingId: MutableState<String?>,
    firestoreError: MutableState<String?>
) {
    DropdownMenuContent(ticket, db, menuExpanded, updatingId, firestoreError).invoke(this)
}
