/*
 * Builds a no-argument callback that calls setShowPublicIdEditor with the given state and true.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenPublicIdEditor(showPublicIdEditor: MutableState<Boolean>): () -> Unit =
    { setShowPublicIdEditor(showPublicIdEditor, true) }
