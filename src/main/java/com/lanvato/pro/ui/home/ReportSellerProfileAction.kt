/*
 * Click handler for reporting a seller profile. It closes the overflow menu, then adds one new
 * document to the "reports" collection holding the signed-in user's id, the reported profile id
 * and a server-set time. Each click adds another document, so repeated reports are not merged.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.models.SellerPublicProfile

internal class ReportSellerProfileAction(
    private val db: FirebaseFirestore,
    private val seller: SellerPublicProfile,
    private val context: Context,
    private val showMoreMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes on every click, even when nobody is signed in and no report is written.
        showMoreMenu.value = false
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // The write is skipped when nobody is signed in; the toast confirms a stored report only.
        if (uid != null) db.collection("reports").add(
            mapOf(
                "reporterId" to uid,
                "reportedProfileId" to seller.id,
                "createdAt" to FieldValue.serverTimestamp(),
            ),
        ).addOnSuccessListener {
            // With no executor given, the Tasks API runs this listener on the main thread, where
            // showing a toast is allowed.
            Toast.makeText(
                context,
                "Profil signalé",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
