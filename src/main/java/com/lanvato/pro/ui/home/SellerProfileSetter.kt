/*
 * Wraps a Compose state in a callback that replaces the held seller profile, null included.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.SellerPublicProfile

internal fun sellerProfileSetter(
    sellerProfile: MutableState<SellerPublicProfile?>,
): (SellerPublicProfile?) -> Unit = { sellerProfile.value = it }
