/*
 * Builds a no-argument callback that calls setShowIdentityEditor with the given state and true.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenIdentityEditor(showIdentityEditor: MutableState<Boolean>): () -> Unit =
    { setShowIdentityEditor(showIdentityEditor, true) }
