package com.lanvato.pro.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.models.SellerPublicProfile

/**
 * Menu handler that adds the shown seller to the signed-in user's blocked list, then closes the
 * profile view.
 */
internal class BlockSellerProfileAction(
    private val db: FirebaseFirestore,
    private val seller: SellerPublicProfile,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val showMoreMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = false
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // arrayUnion adds the id only if absent, so blocking twice leaves a single entry; nothing
        // is written when signed out. The toast confirms a stored block only.
        if (uid != null) db.collection("profiles").document(uid)
            .update("blockedUsers", FieldValue.arrayUnion(seller.id))
            .addOnSuccessListener {
                Toast.makeText(
                    context,
                    "Profil bloqué",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        // Runs at once, whether the update was attempted or succeeds.
        onDismiss()
    }
}
