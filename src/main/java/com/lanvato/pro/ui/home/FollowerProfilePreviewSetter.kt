/*
 * Wraps setFollowerProfilePreview in a one-argument callback, so callers pass only a
 * SellerPublicProfile while the preview state stays bound.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.SellerPublicProfile

@Composable
private fun FollowerProfilePreviewSetter(
    followerProfilePreview: MutableState<SellerPublicProfile?>
): (SellerPublicProfile) -> Unit = { profile ->
    setFollowerProfilePreview(followerProfilePreview, profile)
}
