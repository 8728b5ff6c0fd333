/*
 * Renders one tab title, bold and orange when its index matches the shared selection, otherwise
 * medium weight in the theme's onSurfaceVariant colour.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.lanvato.pro.ui.theme.KoloOrange as koloOrange

internal class TabTitleContent(
    private val index: Int,
    private val title: String,
    private val selectedTabIndex: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading selectedTabIndex.value here makes this title recompose whenever the selection
        // changes.
        Text(
            text = title,
            fontWeight = if (selectedTabIndex.value == index) FontWeight.Bold else FontWeight.Medium,
            color = if (selectedTabIndex.value == index) koloOrange else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
