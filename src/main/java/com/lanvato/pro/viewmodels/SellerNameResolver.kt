/*
 * Loads the profile for the resolved seller uid, or for the trimmed key when the uid is null, and
 * hands the result to SellerNameResult. On failure, the trimmed key is removed from
 * sellerNameInFlight.
 */
package com.lanvato.pro.viewmodels

internal class SellerNameResolver(
    private val trimmed: String,
    private val model: HomeViewModel,
) : (String?) -> Unit {
    override fun invoke(sellerUid: String?) {
        val target = (sellerUid ?: trimmed).trim()
        model.db.collection("profiles").document(target)
            .get()
            .addOnSuccessListener(SellerNameResult(model, trimmed, sellerUid))
            .addOnFailureListener { model.sellerNameInFlight.remove(trimmed) }
    }
}
