/*
 * Wraps a Firestore query document as a ticket and reads every field again from the snapshot on
 * each access, with fallbacks for missing values; the status string then drives filter matching,
 * the accent color and the label.
 */
package com.lanvato.pro.ui.home

import androidx.compose.ui.graphics.Color
import com.google.firebase.Timestamp
import com.google.firebase.firestore.QueryDocumentSnapshot
import java.util.Date

// Developer-contact ticket backed by a Firestore document.
internal data class DeveloperContactTicket(val doc: QueryDocumentSnapshot) {

    val id: String get() = doc.id
    /**
     * A missing status reads as "open", so such a ticket matches OPEN.
     */
    val status: String get() = doc.getString("status") ?: "open"
    val category: String get() = doc.getString("category") ?: ""
    val subject: String get() = doc.getString("subject") ?: ""
    val message: String get() = doc.getString("message") ?: ""
    val platform: String get() = doc.getString("platform") ?: ""
    val appVersion: String get() = doc.getString("appVersion") ?: ""
    val authorName: String get() = doc.getString("authorName") ?: ""
    val authorEmail: String get() = doc.getString("authorEmail") ?: ""
    val authorUid: String get() = doc.getString("authorUid") ?: ""
    /**
     * A blank note becomes null, the same as an absent one.
     */
    val adminNote: String? get() = doc.getString("adminNote")?.takeIf { it.isNotBlank() }
    /**
     * A value that is not a Timestamp yields null.
     */
    val createdAt: Date? get() = (doc["createdAt"] as? Timestamp)?.toDate()

    fun matches(filter: TicketFilter): Boolean = when (filter) {
        TicketFilter.ALL -> true
        TicketFilter.OPEN -> status == "open"
        TicketFilter.IN_REVIEW -> status == "in_review"
        TicketFilter.CLOSED -> status == "closed"
    }

    /**
     * Unknown statuses fall to else: "archived" gets the open accent and label yet matches only
     * ALL.
     */
    fun statusAccent(): Color = when (status) {
        "closed" -> Color.Gray
        "in_review" -> Color(0xFF2563EB)
        else -> Color(0xFFEA580C)
    }

    fun statusLabel(): String = when (status) {
        "in_review" -> "EN REVUE"
        "closed" -> "RÉSOLU"
        else -> "OUVERT"
    }
}
