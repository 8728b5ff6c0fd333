/*
 * Callable that writes its captured theme into the selected-theme state that image generation
 * reads.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class ThemeSelectAction(
    private val theme: ShareTheme,
    private val selectedTheme: MutableState<ShareTheme>
) : () -> Unit {
    override fun invoke() {
        selectedTheme.value = theme
    }
}
