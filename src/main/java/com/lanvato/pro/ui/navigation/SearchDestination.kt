/*
 * Renders the search screen inside the navigation graph using the dependencies captured at
 * construction; the animation scope and back-stack entry fit the destination signature but are
 * never read. The peer is handed to the messages view model before the Messages route is navigated
 * to.
 */
package com.lanvato.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.ui.home.SearchScreen
import com.lanvato.pro.viewmodels.MessagesViewModel
import com.lanvato.pro.viewmodels.SearchViewModel

/**
 * Body of the search destination: shows `SearchScreen`, whose
 * `onOpenConversation` callback hands off to `MessagesViewModel` and
 * then navigates to `Screen.Messages` via the nav controller.
 */
internal class SearchDestination(
    private val localizationManager: LocalizationManager,
    private val sessionManager: SessionManager,
    private val searchViewModel: SearchViewModel,
    private val messagesViewModel: MessagesViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        SearchScreen(
            localizationManager = localizationManager,
            sessionManager = sessionManager,
            viewModel = searchViewModel,
            onOpenConversation = { peerId ->
                messagesViewModel.openConversation(peerId)
                navController.navigate(Screen.Messages.route) {
                    // Clearing everything above the start destination keeps the back stack from
                    // growing with each conversation opened from search.
                    popUpTo(navController.graph.startDestinationId) {
                        // Saving the popped entries' state lets the search screen come back as it
                        // was.
                        saveState = true
                    }
                    // Avoids stacking a second Messages entry when it is already on top.
                    launchSingleTop = true
                    // Brings back any state previously saved for the Messages route.
                    restoreState = true
                }
            },
        )
    }
}
