package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.FieldValue

internal class ReportUserHandler(
    private val me: String,
    private val viewModel: MessagesViewModel,
    private val cleanReason: String,
) : (String) -> Unit {
    override fun invoke(resolvedPeerId: String) {
        // An empty, whitespace-only or self id writes nothing and reports no error.
        if (resolvedPeerId.isBlank() || resolvedPeerId == me) return
        // The stored reason keeps at most its first 800 characters, and createdAt is set by the
        // server.
        viewModel.db.collection("profileReports").document().set(
            mapOf(
                "reporterId" to me,
                "targetId" to resolvedPeerId,
                "reason" to cleanReason.take(800),
                "createdAt" to FieldValue.serverTimestamp(),
            ),
        ).addOnFailureListener { e ->
            viewModel._sendError.value =
                viewModel.userFriendlyMessagingError(e, "Signalement impossible: ${e.localizedMessage ?: "inconnu"}")
        }
    }
}
