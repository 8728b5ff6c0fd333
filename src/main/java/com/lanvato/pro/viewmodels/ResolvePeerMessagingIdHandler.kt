/*
 * Passes the candidate to the callback unchanged when its direct document exists. Otherwise it
 * defers to the view model's email or public-id lookup and hands it the same callback.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.DocumentSnapshot

internal class ResolvePeerMessagingIdHandler(
    private val onResult: (String) -> Unit,
    private val candidate: String,
    private val viewModel: MessagesViewModel,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(direct: DocumentSnapshot) {
        if (direct.exists()) {
            onResult(candidate)
            return
        }
        viewModel.resolvePeerByEmailOrPublicId(candidate, onResult)
    }
}
