/*
 * Lists the app's navigation destinations as objects of one sealed class. Each has the route
 * string the nav graph matches, a French label, a localization key, and a filled and an outlined
 * icon. labelKey defaults to translationKey, so the five objects that omit it have a non-null
 * labelKey while every other object passes null; that is what sets the tabs apart. The two routes
 * with placeholders come with a createRoute that fills them.
 */
package com.lanvato.pro.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's routes. The five tabs carry a localization key for their label ([labelKey] and
 * [translationKey]); the other screens a plain label.
 */
sealed class Screen(
    val route: String,
    val label: String,
    val translationKey: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val labelKey: String? = translationKey
) {
    /**
     * labelKey is left out, so it equals "tab.home", the same as translationKey.
     */
    object Home : Screen("home", "Accueil", "tab.home", Icons.Filled.Home, Icons.Outlined.Home)
    object Search : Screen("search", "Recherche", "tab.search", Icons.Filled.Search, Icons.Outlined.Search)
    object Sell : Screen("sell", "Vendre", "tab.sell", Icons.Filled.AddCircle, Icons.Outlined.AddCircle)
    object Messages : Screen("messages", "Messages", "tab.messages", Icons.Filled.Email, Icons.Outlined.Email)
    object Profile : Screen("profile", "Profil", "tab.profile", Icons.Filled.Person, Icons.Outlined.Person)
    /**
     * translationKey is set but labelKey is null, which marks this as a screen that is not a tab.
     */
    object Settings : Screen("settings", "Paramètres", "settings.title", Icons.Filled.Settings, Icons.Outlined.Settings, null)
    object Notifications : Screen("notifications", "Notifications", "comm.notifications", Icons.Filled.Notifications, Icons.Outlined.Notifications, null)
    object MyReviews : Screen("my_reviews", "Mes avis", "settings.my_reviews", Icons.Filled.Star, Icons.Outlined.Star, null)
    /**
     * Shares the Star icons with MyReviews, so the icons alone don't tell these two apart.
     */
    object WeeklyChallenge : Screen("weekly_challenge", "Défi de la semaine", "settings.weekly_challenge", Icons.Filled.Star, Icons.Outlined.Star, null)
    object ProductDetail : Screen("product/{productId}", "Article", "product.title", Icons.Filled.Info, Icons.Outlined.Info, null) {
        /**
         * createRoute("p42") gives "product/p42"; the id goes in as given, without encoding.
         */
        fun createRoute(productId: String) = "product/$productId"
    }
    object Auth : Screen("auth?role={role}&isEdit={isEdit}", "Connexion", "auth.title", Icons.Filled.Lock, Icons.Outlined.Lock, null) {
        /**
         * createRoute("seller", true) gives "auth?role=seller&isEdit=true"; the Boolean prints as
         * true or false.
         */
        fun createRoute(role: String, isEdit: Boolean) = "auth?role=$role&isEdit=$isEdit"
    }
}
