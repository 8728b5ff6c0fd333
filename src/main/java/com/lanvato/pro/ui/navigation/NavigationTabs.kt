package com.lanvato.pro.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalConfiguration
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.managers.LocalizationManager

/** The tabs a visitor can't use (they need an account): the tab still opens, on its sign-in prompt. */
private val ACCOUNT_TABS = setOf(Screen.Search.route, Screen.Sell.route, Screen.Messages.route)

/** Opens a bottom tab the way tabs behave: one copy each, their state kept and restored. */
fun navigateToTab(screen: Screen, navController: NavHostController, isVisitorMode: State<Boolean>) =
    navigateToTab(screen, navController)

/** The same tab move, for what opens a tab from elsewhere (an edit, a link). */
fun navigateToTab(screen: Screen, navController: NavHostController) {
    // The visitor flag takes no part. An account tab opens for a visitor too, on its sign-in
    // prompt.
    navController.navigate(screen.route) {
        // Popping back to the graph's start keeps one copy of each tab on the back stack. The
        // popped tab's state is saved so restoreState can bring it back.
        popUpTo(navController.graph.startDestinationId, PopUpToSaveState)
        launchSingleTop = true
        restoreState = true
    }
}

/** A tab's icon with its badge; dimmed for a visitor on the tabs that need an account. */
@Composable
fun NavigationTabIcon(screen: Screen, badgeCount: Int, localizationManager: LocalizationManager, isVisitorMode: State<Boolean>) {
    // The label doubles as the icon's content description for accessibility.
    val label = localizationManager.localized(screen.translationKey)
    BadgedBox(badge = { if (badgeCount > 0) Badge { Text(badgeCount.toString()) } }) {
        Icon(
            screen.unselectedIcon,
            contentDescription = label,
            modifier = Modifier.alpha(if (isVisitorMode.value && screen.route in ACCOUNT_TABS) 0.4f else 1f)
        )
    }
}

/**
 * A tab's page. On a wide screen (600dp and more) a rail of the tabs, with their badges, stands
 * beside the page; on a phone the page alone (the bottom bar does that job).
 */
@Composable
fun SharedTwoPaneShell(
    current: Screen,
    localizationManager: LocalizationManager,
    isVisitorMode: Boolean,
    unreadMessages: Int,
    notifCount: Int,
    currentUser: FirebaseUser?,
    navController: NavHostController,
    content: @Composable () -> Unit
) {
    // Below 600dp the page fills the screen, and the bottom bar handles navigation.
    if (LocalConfiguration.current.screenWidthDp < 600) {
        Box(Modifier.fillMaxSize()) { content() }
        return
    }
    Row(Modifier.fillMaxSize()) {
        NavigationRail(Modifier.fillMaxHeight()) {
            // The rail lists the five tabs in bottom-bar order.
            listOf(Screen.Home, Screen.Search, Screen.Sell, Screen.Messages, Screen.Profile).forEach { screen ->
                val badge = when {
                    // A visitor, or no signed-in user, shows no badge on any tab.
                    isVisitorMode || currentUser == null -> 0
                    screen == Screen.Messages -> unreadMessages
                    screen == Screen.Profile -> notifCount
                    else -> 0
                }
                // The onClick uses the same navigation options as navigateToTab, so the rail and
                // the bottom bar keep one tab stack.
                NavigationRailItem(
                    selected = screen == current,
                    onClick = { navController.navigate(screen.route) { popUpTo(navController.graph.startDestinationId, PopUpToSaveState); launchSingleTop = true; restoreState = true } },
                    icon = {
                        BadgedBox(badge = { if (badge > 0) Badge { Text(badge.toString()) } }) {
                            // The rail's icon has no description because its label already names
                            // the tab.
                            Icon(if (screen == current) screen.selectedIcon else screen.unselectedIcon, contentDescription = null)
                        }
                    },
                    label = { Text(localizationManager.localized(screen.translationKey)) }
                )
            }
        }
        // weight(1f) gives the page all the width the rail leaves.
        Box(Modifier.weight(1f)) { content() }
    }
}
