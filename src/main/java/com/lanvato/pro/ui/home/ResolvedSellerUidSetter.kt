/*
 * Wraps a Compose state in a callback that overwrites the held seller uid, null included.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal fun resolvedSellerUidSetter(
    resolvedSellerUid: MutableState<String?>,
): (String?) -> Unit = { resolvedSellerUid.value = it }
