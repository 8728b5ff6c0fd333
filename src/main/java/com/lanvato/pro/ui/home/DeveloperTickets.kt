package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    // A tap during another update is dropped, not queued.
    if (currentlyUpdatingId != null) return
    setUpdatingId(ticketId)
    // An earlier error is cleared before the new write starts.
    setError(null)
    // Server time, not the device clock, stamps the change.
    db.collection("developerContactMessages").document(ticketId)
        .update(mapOf("status" to status, "updatedAt" to FieldValue.serverTimestamp()))
        .addOnCompleteListener { task ->
            setUpdatingId(null)
            // The updating id is cleared on success and on failure alike. Only a failure sets an
            // error.
            task.exception?.let { setError("Mise à jour impossible: ${it.localizedMessage}") }
        }
}

/** The ticket's status label, on the status colour around it. */
@Composable
internal fun TicketStatusDot(ticket: DeveloperContactTicket) {
    Text("● ${ticket.statusLabel()}", color = Color.White, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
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
