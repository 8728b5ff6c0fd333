/*
 * Builds one tab per title, wiring each tab's click and title to the shared selected-tab state by
 * its list position.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TabsContent(
    private val tabs: List<String>,
    private val selectedTabIndex: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember is keyed by index, so each position keeps its SelectTabAction across
        // recompositions; clicking the second tab sets the state to 1.
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = selectedTabIndex.value == index,
                onClick = remember(index) { SelectTabAction(index, selectedTabIndex) },
                text = { TabTitleContent(index, title, selectedTabIndex)() },
            )
        }
    }
}
