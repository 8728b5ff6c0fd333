/*
 * Draws the 3dp orange underline of a tab row beneath whichever tab the shared selected-tab state
 * points at.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvato.pro.ui.theme.KoloOrange as koloOrange

internal class TabIndicatorContent(
    private val selectedTabIndex: MutableState<Int>,
) : @Composable (List<TabPosition>) -> Unit {
    @Composable
    override fun invoke(
        tabPositions: List<TabPosition>,
    ) {
        // The selected index indexes tabPositions directly, so it must stay below the tab count;
        // for example, index 3 with three tabs throws IndexOutOfBoundsException.
        TabRowDefaults.Indicator(modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex.value]), height = 3.dp, color = koloOrange)
    }
}
