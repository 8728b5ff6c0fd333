/*
 * Builds the app's navigation graph as a function value: an instance can be passed wherever a
 * NavGraphBuilder lambda is expected, and invoke registers each destination. Every route closes
 * over the same constructor arguments, so the editingProduct holder, the search and messages view
 * models and the NavHostController are shared across destinations. Profile writes editingProduct
 * and Sell receives it. unreadMessages is an Int fixed when the instance is built, while
 * notifCount and currentUser are State holders read later.
 */
package com.lanvato.pro.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.ui.home.AboutScreen
import com.lanvato.pro.ui.home.CommunicationScreen
import com.lanvato.pro.ui.home.HelpCenterScreen
import com.lanvato.pro.ui.home.SettingsScreen
import com.lanvato.pro.viewmodels.MessagesViewModel
import com.lanvato.pro.viewmodels.SearchViewModel

/**
 * Registers the app's NavHost routes (home, search, sell, messages, profile,
 * about and help) on the navigation graph.
 */
class NavGraphContent(
    private val localizationManager: LocalizationManager,
    private val sessionManager: SessionManager,
    private val messagesViewModel: MessagesViewModel,
    private val navController: NavHostController,
    private val editingProduct: MutableState<Product?>,
    private val searchViewModel: SearchViewModel,
    private val unreadMessages: Int,
    private val notifCount: State<Int>,
    private val currentUser: State<FirebaseUser?>,
    private val settingsManager: SettingsManager
) : (NavGraphBuilder) -> Unit {

    override fun invoke(innerScope: NavGraphBuilder) {
        innerScope.composable(Screen.Home.route) {
            AppNavigationEntry(
                it,
                localizationManager,
                sessionManager,
                messagesViewModel,
                navController,
                editingProduct,
                searchViewModel
            )
        }
        innerScope.composable(Screen.Search.route) {
            // SearchDestination is constructed here and then called at once with the composable
            // block's receiver scope and the back stack entry.
            SearchDestination(localizationManager, sessionManager, searchViewModel, messagesViewModel, navController)(this, it)
        }
        innerScope.composable(Screen.Sell.route) {
            // SellDestination gets the same editingProduct holder that the Profile route fills
            // before navigating here.
            SellDestination(localizationManager, sessionManager, editingProduct)(this, it)
        }
        innerScope.composable(Screen.Messages.route) {
            // notifCount.value is read inside the composable, so a change to that State recomposes
            // this screen. unreadMessages changes only when a new NavGraphContent is built.
            CommunicationScreen(
                localizationManager = localizationManager,
                sessionManager = sessionManager,
                messagesViewModel = messagesViewModel,
                numUnreadMessages = unreadMessages,
                numUnreadNotifs = notifCount.value,
                onPeerClick = NotificationTapHandler(navController, messagesViewModel, currentUser)
            )
        }
        // Editing a product stores it in the shared editingProduct before moving to Sell, so
        // SellDestination opens with that product loaded.
        innerScope.composable(Screen.Profile.route) {
            SettingsScreen(
                localizationManager,
                settingsManager,
                sessionManager,
                onNavigateToSell = { product ->
                    editingProduct.value = product
                    navController.navigate(Screen.Sell.route)
                },
                onNavigateToAbout = { navController.navigate("about") },
                onNavigateToHelp = { navController.navigate("help") },
                onNavigateToMessages = { peerId ->
                    messagesViewModel.openConversation(peerId)
                    navController.navigate(Screen.Messages.route) {
                        // Popping to the graph's start destination with saveState keeps Messages
                        // from stacking on top of Profile and saves the state of the popped
                        // entries. openConversation runs before navigate, so the shared view model
                        // already has the peer when Messages appears.
                        popUpTo(navController.graph.startDestinationId) { saveState = true }
                        // launchSingleTop reuses a Messages entry already on top instead of
                        // pushing a second copy.
                        launchSingleTop = true
                        // restoreState brings back any state previously saved for the Messages
                        // destination.
                        restoreState = true
                    }
                }
            )
        }
        // "about" and "help" are plain string routes rather than Screen entries, so the navigate
        // calls in the Profile route must use exactly these literals.
        innerScope.composable("about") {
            // popBackStack returns to whichever entry opened this screen, which is Profile when it
            // is reached through onNavigateToAbout.
            AboutScreen(onBack = { navController.popBackStack() }, sessionManager = sessionManager)
        }
        innerScope.composable("help") {
            HelpCenterScreen(onBack = { navController.popBackStack() })
        }
    }
}
