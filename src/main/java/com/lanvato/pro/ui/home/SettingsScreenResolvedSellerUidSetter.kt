/*
 * Writes the given seller uid, null included, into resolvedSellerUid, so null clears any earlier
 * value.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class SettingsScreenResolvedSellerUidSetter(
    private val resolvedSellerUid: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(uid: String?) {
        resolvedSellerUid.value = uid
    }
}
