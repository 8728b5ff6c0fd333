/*
 * Builds a callback that stores the given theme as selected when invoked.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

private fun selectThemeAction(theme: ProfileShareTheme, selectedTheme: MutableState<ProfileShareTheme>): () -> Unit {
    return { selectedTheme.value = theme }
}
