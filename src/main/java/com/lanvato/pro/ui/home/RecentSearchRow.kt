/*
 * Lays out the inside of a recent-search card as one horizontal row: a history icon, the query
 * text and a close icon. Tapping the close icon asks the view model to remove that query. Taps
 * elsewhere are handled by the enclosing card in RecentItemContent.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.viewmodels.SearchViewModel

internal class RecentSearchRow(
    private val recent: String,
    private val localizationManager: LocalizationManager,
    private val viewModel: SearchViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // This icon is decorative: a null contentDescription keeps it out of accessibility
            // announcements.
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // The 6 dp gap before the text and the 8 dp gap after it keep the label visually
            // grouped with the history icon.
            Spacer(modifier = Modifier.width(6.dp))
            Text(recent, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.width(8.dp))

            // Unlike the history icon, this one gets a localized description so that it is
            // announced. Because clickable comes after size, the touch target is only the 16 dp
            // icon.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = localizationManager.localized("search.delete"),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .size(16.dp)
                    .clickable { viewModel.removeRecentSearch(recent) }
            )
        }
    }
}
