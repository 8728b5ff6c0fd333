/*
 * Renders the search page from SearchViewModel's flows. Typing goes to onSearchQueryChanged and
 * chip taps go to the category and sort handlers. The model then updates products, profile hits,
 * recent searches and loading, and the list redraws from them. The query's first non-space
 * character picks the section: "@" lists profile hits, and anything else lists products with price
 * and distance. Recent searches show only while the query is blank, and visitors see profiles
 * without a discuss button.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.viewmodels.SearchSortOption
import com.lanvato.pro.viewmodels.SearchViewModel

/**
 * Search: a text query (an "@" query looks for profiles), category chips, the sort, recent
 * searches, and the results with their distance. A profile hit can open a conversation.
 */
@Composable
fun SearchScreen(
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    navController: NavHostController? = null,
    viewModel: SearchViewModel,
    onOpenConversation: (String) -> Unit = {}
) {
    val query by viewModel.searchQuery.collectAsState()
    // Kept as a State object rather than unwrapped, and passed whole to CategoryItemContent.
    val selectedCategory = viewModel.selectedCategory.collectAsState()
    val sortOption by viewModel.sortOption.collectAsState()
    val recentSearches by viewModel.recentSearches.collectAsState()
    val products by viewModel.products.collectAsState()
    val profileHits by viewModel.profileHits.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isVisitor by sessionManager.isVisitorMode.collectAsState()
    // Both item builders are created here, then called with the lazy item scope and an index.
    val categoryChip = CategoryItemContent(viewModel.categories, selectedCategory, viewModel, localizationManager)
    val recentItem = RecentItemContent(recentSearches, viewModel, localizationManager)

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(localizationManager.localized("search.title"), fontWeight = FontWeight.Bold, fontSize = 22.sp) }
        item {
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::onSearchQueryChanged,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(localizationManager.localized("search.placeholder")) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true
            )
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per category, in the model's order.
                items(viewModel.categories.size) { index -> categoryChip(this, index) }
            }
        }
        item {
            Text(localizationManager.localized("search.sort_title"), fontWeight = FontWeight.SemiBold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips follow the enum's declaration order, and the entry equal to the current
                // option is shown selected.
                items(SearchSortOption.entries.size) { index ->
                    val option = SearchSortOption.entries[index]
                    FilterChip(
                        selected = option == sortOption,
                        onClick = { viewModel.onSortOptionChanged(option) },
                        label = { Text(localizationManager.localized(option.labelKey)) }
                    )
                }
            }
        }
        // Recent searches disappear as soon as the query has any non-blank text, for example after
        // typing "v".
        if (query.isBlank() && recentSearches.isNotEmpty()) {
            item { Text(localizationManager.localized("search.recent"), fontWeight = FontWeight.SemiBold) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(recentSearches.size, key = RecentItemKey({ it as String }, recentSearches)) { index -> recentItem(this, index) }
                }
            }
        }
        // Leading spaces are ignored, so "  @ami" still shows the profile section, while "vélo
        // @ami" does not.
        if (query.trim().startsWith("@")) {
            item { Text(localizationManager.localized("search.profiles"), fontWeight = FontWeight.SemiBold) }
            // Keyed by profile id, so rows keep their identity as hits refresh.
            items(profileHits.size, key = { profileHits[it].id }) { index ->
                val profile = profileHits[index]
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(profile.nickname, fontWeight = FontWeight.SemiBold)
                        if (profile.publicId.isNotBlank()) Text("@${profile.publicId}", color = Color.Gray, fontSize = 12.sp)
                    }
                    // Visitors get no discuss button. Otherwise the profile id goes to
                    // onOpenConversation, whose default does nothing.
                    if (!isVisitor) TextButton(onClick = { onOpenConversation(profile.id) }) { Text(localizationManager.localized("product.discuss")) }
                }
            }
        } else {
            item { Text(localizationManager.localized("search.announcements"), fontWeight = FontWeight.SemiBold) }
            // The spinner shows only while loading with nothing to show yet, so results already
            // present stay visible during a reload. The no-results text needs both not loading and
            // no products.
            if (isLoading && products.isEmpty()) {
                item { CircularProgressIndicator() }
            } else if (products.isEmpty()) {
                item {
                    Column {
                        Text(localizationManager.localized("search.no_results"), fontWeight = FontWeight.SemiBold)
                        Text(localizationManager.localized("search.no_results_desc"), color = Color.Gray, fontSize = 12.sp)
                    }
                }
            }
            // Runs in every case. When products is empty it adds no rows after the spinner or
            // notice.
            items(products.size, key = { products[it].id }) { index ->
                val product = products[index]
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(product.title, fontWeight = FontWeight.SemiBold)
                        Text(product.category, color = Color.Gray, fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // The price is truncated to an integer: 1500.9 shows as 1500, followed by
                        // the currency.
                        Text("${product.price.toInt()} ${product.currency}", fontWeight = FontWeight.Bold)
                        // The distance text comes entirely from the model's distanceLabel for this
                        // product.
                        Text(viewModel.distanceLabel(product), color = Color.Gray, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
