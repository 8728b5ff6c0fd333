/*
 * Renders the follow button's label inside the caller's row scope, showing "Abonné" when the flag
 * is true and "S'abonner" otherwise, in 14sp semibold text.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class FollowButtonLabel(
    private val isFollowing: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        rowScope.run {
            Text(
                text = if (isFollowing) "Abonné" else "S'abonner",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
