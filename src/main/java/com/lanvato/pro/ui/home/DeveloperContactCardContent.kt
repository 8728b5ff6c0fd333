/*
 * Renders a live inbox of developer contact tickets from the "developerContactMessages" Firestore
 * collection. DeveloperTicketInbox owns the snapshot listener, the status filter and the shared
 * error and in-progress states. It renders one DeveloperContactCardContent per visible ticket.
 * Each card reads the shared updatingId to choose between a spinner and the action menu. It passes
 * that state and firestoreError on to DeveloperContactMenuItems, so an error raised from any card
 * appears once at the top of the inbox.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.lanvato.pro.ui.theme.KoloNavy

import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState

/** The admins' inbox of developer contact tickets: newest first, filtered by status, one card each. */
@Composable
internal fun LazyItemScope.DeveloperTicketInbox() {
    // Every piece of state is remembered, so it survives recomposition and is lost only when this
    // item leaves composition.
    val db = remember { FirebaseFirestore.getInstance() }
    val tickets = remember { mutableStateOf(listOf<DeveloperContactTicket>()) }
    val listenError = remember { mutableStateOf<String?>(null) }
    val firestoreError = remember { mutableStateOf<String?>(null) }
    // Holds the id of at most one ticket; every card compares it with its own id to decide whether
    // to show the spinner.
    val updatingId = remember { mutableStateOf<String?>(null) }
    val filter = remember { mutableStateOf(TicketFilter.ALL) }
    // One formatter serves every card. The pattern gives two-digit day and month, a four-digit
    // year and 24-hour time.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE) }
    // Keyed on db, which is remembered, so the listener is registered once per composition.
    // Removing it in onDispose stops snapshot callbacks after the inbox leaves the screen.
    DisposableEffect(db) {
        val registration = db.collection("developerContactMessages")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                listenError.value = error?.localizedMessage
                // When the snapshot is null, the previous list stays on screen instead of being
                // emptied.
                if (snapshot != null) tickets.value = snapshot.map { DeveloperContactTicket(it) }
            }
        onDispose { registration.remove() }
    }
    // The filter is re-applied on each recomposition, so switching a chip needs no new query. The
    // server order, newest createdAt first, is kept.
    val filtered = tickets.value.filter { it.matches(filter.value) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Tickets développeur", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TicketFilter.values().forEach { option ->
                FilterChip(selected = filter.value == option, onClick = { filter.value = option }, label = { Text(option.label) })
            }
        }
        (listenError.value ?: firestoreError.value)?.let { Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp) }
        filtered.forEach { ticket ->
            key(ticket.id) {
                Surface(shape = RoundedCornerShape(12.dp), tonalElevation = 2.dp) {
                    // The menu-open state is remembered inside key(ticket.id), so it stays with
                    // its ticket when snapshots reorder or remove entries.
                    DeveloperContactCardContent(ticket, updatingId, remember { mutableStateOf(false) }, db, firestoreError, dateFormat)
                }
            }
        }
        EmptyTicketsMessage(filtered, listenError, tickets).invoke(this@DeveloperTicketInbox)
    }
}

/**
 * Lays out a single ticket card: a status header with the action menu, then the ticket text, then
 * the author details and the date.
 */
@Composable
private fun DeveloperContactCardContent(
    ticket: DeveloperContactTicket,
    updatingId: MutableState<String?>,
    menuExpanded: MutableState<Boolean>,
    db: FirebaseFirestore,
    firestoreError: MutableState<String?>,
    dateFormat: SimpleDateFormat,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Surface(
                shape = CircleShape,
                color = ticket.statusAccent()
            ) {
                TicketStatusDot(ticket)
            }
            Text(
                ticket.platform.uppercase(),
                color = Color.Gray,
                fontSize = 11.sp
            )
            Text(ticket.appVersion, color = Color.Gray, fontSize = 11.sp)
            // The weighted spacer takes the leftover width and pushes the spinner or the menu
            // button to the row's right edge.
            Spacer(modifier = Modifier.weight(1f))

            // While this ticket is being updated, the spinner replaces the menu button entirely,
            // so no second action can be started on this ticket.
            if (updatingId.value == ticket.id) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(28.dp)
                        .padding(4.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Box {
                    IconButton(onClick = { menuExpanded.value = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Action")
                    }
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { menuExpanded.value = false }
                    ) {
                        // The menu items get the same shared states that this card and the inbox
                        // read. Whatever they change shows up here and in the inbox error line.
                        DeveloperContactMenuItems(
                            ticket = ticket,
                            db = db,
                            menuExpanded = menuExpanded,
                            updatingId = updatingId,
                            firestoreError = firestoreError
                        )
                    }
                }
            }
        }

        Text(
            ticket.subject,
            color = KoloNavy,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Text(ticket.category, color = Color.Gray, fontSize = 13.sp)
        Text(ticket.message, color = Color.DarkGray, fontSize = 15.sp)

        // The internal note line is drawn only when adminNote is non-null.
        ticket.adminNote?.let { note ->
            Text(
                "Note interne : $note",
                color = Color(0xFF2563EB),
                fontSize = 12.sp
            )
        }

        // The faint divider separates the ticket content from the author block below it.
        HorizontalDivider(color = Color.Black.copy(alpha = 0.06f))

        Text(
            "${ticket.authorName} • ${ticket.authorEmail}",
            color = Color.Gray,
            fontSize = 12.sp
        )
        // The raw author uid is shown under the name and email.
        Text(
            ticket.authorUid,
            color = Color.Gray.copy(alpha = 0.85f),
            fontSize = 11.sp
        )
        // The date line is omitted when createdAt is null.
        ticket.createdAt?.let { date ->
            Text(
                dateFormat.format(date),
                color = Color.Gray.copy(alpha = 0.85f),
                fontSize = 11.sp
            )
        }
    }
}
