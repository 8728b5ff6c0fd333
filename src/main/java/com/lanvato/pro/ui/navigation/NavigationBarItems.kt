/*
 * Builds one bottom-bar item for each screen in items and works out its selection, badge and label
 * dimming. Selection needs an exact match between the current route string and the screen's route.
 * Taps go through navigateToTab with the visitor-mode state. The icon receives that same state
 * along with the badge count.
 */
package com.lanvato.pro.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.lanvato.pro.managers.LocalizationManager

@Composable
internal fun RowScope.NavigationBarItems(
    items: List<Screen>,
    unreadMessages: Int,
    currentRoute: String,
    selectedTabColor: Color,
    selectedTabIndicator: Color,
    unselectedTabColor: Color,
    isVisitorMode: State<Boolean>,
    notifCount: State<Int>,
    navController: NavHostController,
    localizationManager: LocalizationManager
) {
    items.forEach { screen ->
        val badgeCount = if (!isVisitorMode.value && screen.route == Screen.Messages.route) {
            unreadMessages + notifCount.value
        } else {
            0
        }
        val selected = currentRoute == screen.route

        // The label takes LocalContentColor, which is the item's selected or unselected text
        // color, and changes only its alpha. In visitor mode, the Search, Sell and Messages labels
        // drop to 0.4 alpha, and all other labels stay fully opaque.
        NavigationBarItem(
            selected = selected,
            onClick = { navigateToTab(screen, navController, isVisitorMode) },
            icon = {
                NavigationTabIcon(
                    screen = screen,
                    badgeCount = badgeCount,
                    localizationManager = localizationManager,
                    isVisitorMode = isVisitorMode
                )
            },
            label = {
                Text(
                    text = localizationManager.localized(screen.translationKey),
                    color = LocalContentColor.current.copy(
                        alpha = if (isVisitorMode.value && (screen.route == Screen.Search.route || screen.route == Screen.Sell.route || screen.route == Screen.Messages.route)) 0.4f else 1f
                    )
                )
            },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = selectedTabColor,
                selectedTextColor = selectedTabColor,
                indicatorColor = selectedTabIndicator,
                unselectedIconColor = unselectedTabColor,
                unselectedTextColor = unselectedTabColor
            )
        )
    }
}
