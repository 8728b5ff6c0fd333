/*
 * Composable close icon, called like a function, whose accessibility description is the localized
 * string for the key chat.effacer.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanvato.pro.managers.LocalizationManager

internal class ClearSearchIcon(
	private val localizationManager: LocalizationManager,
) {
	@Composable
	operator fun invoke() {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = localizationManager.localized("chat.effacer"),
		)
	}
}
