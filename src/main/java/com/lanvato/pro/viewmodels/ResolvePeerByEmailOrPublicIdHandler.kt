/*
 * Passes on the id of the first document the query returned, or the raw candidate when the query
 * matched nothing.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.QuerySnapshot

internal class ResolvePeerByEmailOrPublicIdHandler(
    private val candidate: String,
    private val onResult: (String) -> Unit,
) : (QuerySnapshot) -> Unit {
    override fun invoke(snapshot: QuerySnapshot) {
        val resolved = snapshot.documents.firstOrNull()?.id ?: candidate
        onResult(resolved)
    }
}
