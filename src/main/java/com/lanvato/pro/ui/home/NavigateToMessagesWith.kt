/*
 * Returns a lambda that forwards each seller uid unchanged to onNavigateToMessages.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.Composable

@Composable
private fun NavigateToMessagesWith(onNavigateToMessages: (String) -> Unit): (String) -> Unit =
    { sellerUid -> onNavigateToMessages(sellerUid) }
