/*
 * Builds the app's root screen: a Scaffold whose bottom bar holds five tabs and whose body is a
 * NavHost covering the tabs, the sub-screens, sign-in and product detail. It also holds a helper
 * that posts a local system notification and a prompt shown to visitors on the Sell tab.
 * AppNavigation turns session, message and notification flows into Compose state. It starts and
 * stops the message sync and the profile notifications listener as the signed-in uid or visitor
 * mode changes. It handles deep links waiting in NotificationDeepLinkStore once the NavHost has
 * its first back stack entry. One MutableState<Product?> is created above the NavHost. Profile and
 * product detail write to it, and it is passed to the Home and Sell destinations, so a product
 * picked for editing carries across destinations.
 */
package com.lanvato.pro.ui.navigation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.flow.first
import com.lanvato.pro.R
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.ui.home.AboutScreen
import com.lanvato.pro.ui.home.AuthScreen
import com.lanvato.pro.ui.home.HelpCenterScreen
import com.lanvato.pro.ui.home.MessagesScreen
import com.lanvato.pro.ui.home.MyProfileScreen
import com.lanvato.pro.ui.home.MyReviewsScreen
import com.lanvato.pro.ui.home.NotificationsScreen
import com.lanvato.pro.ui.home.ProductDetailScreen
import com.lanvato.pro.ui.home.SettingsScreen
import com.lanvato.pro.ui.home.WeeklyChallengeScreen
import com.lanvato.pro.viewmodels.MessagesViewModel
import com.lanvato.pro.viewmodels.SearchViewModel
import com.lanvato.pro.ui.theme.KoloNavy
import com.lanvato.pro.ui.theme.KoloOrange
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.lanvato.pro.managers.FirestoreManager

/**
 * Needs LocalContext to be a ComponentActivity: the cast below throws ClassCastException
 * otherwise, because both view models are stored on the activity and outlive this composable.
 */
@Composable
fun AppNavigation(
    localizationManager: LocalizationManager,
    settingsManager: SettingsManager,
    sessionManager: SessionManager,
    navController: NavHostController
) {
    val context = LocalContext.current
    // Activity-scoped view models.
    val messagesViewModel: MessagesViewModel = viewModel(viewModelStoreOwner = context as ComponentActivity)
    // After the successful cast on the line above, Kotlin smart-casts context to
    // ComponentActivity, so it can be passed as the owner without a second cast.
    val searchViewModel: SearchViewModel = viewModel(viewModelStoreOwner = context)
    val isVisitorMode by sessionManager.isVisitorMode.collectAsState()
    val currentUser by sessionManager.user.collectAsState()
    val conversations by messagesViewModel.conversations.collectAsState()
    // Total unread across every conversation, used as the Messages badge. For example, unread
    // counts of 2 and 3 give 5, and an empty list gives 0, which shows no badge.
    val unreadMessages = conversations.sumOf { it.unreadCount }
    // Keyed on context and settingsManager, so the same listener instance survives recompositions
    // and is rebuilt only if one of those changes.
    val profileNotifListener = remember(context, settingsManager) {
        ProfileNotificationsListener(context, settingsManager)
    }
    val notifCount by profileNotifListener.unreadCount.collectAsState()
    // Both deep-link values are null when nothing is pending. Their effects below react only to
    // non-null values.
    val pendingMessagePeerId by NotificationDeepLinkStore.messagePeerToOpen.collectAsState()
    val pendingProductId by NotificationDeepLinkStore.productToOpen.collectAsState()
    // The result callback is empty because the grant is not tracked here. postPhoneNotification
    // checks the permission again each time it posts.
    val requestNotifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // The Unit key makes this run once each time AppNavigation enters composition. Below Android
    // 13 there is no runtime notification permission, so nothing is requested.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotifPermission.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    // Keyed on uid and visitor mode. Whenever either changes, onDispose stops the old observation
    // before the body runs again. For example, switching from user A to user B stops A's listener
    // and then observes B. Signing out or entering visitor mode leaves the listener stopped.
    DisposableEffect(currentUser?.uid, isVisitorMode) {
        val uid = currentUser?.uid
        if (!isVisitorMode && uid != null) {
            profileNotifListener.observe(uid)
        } else {
            profileNotifListener.stop()
        }
        onDispose { profileNotifListener.stop() }
    }

    // Messages sync for the signed-in user; signing out (or visiting) stops it. Signing out also
    // leaves this screen, so the sign-out is handed on when it goes.
    LaunchedEffect(currentUser?.uid, isVisitorMode) {
        // takeUnless turns the uid into null in visitor mode, so a visitor is handled exactly like
        // a signed-out user and start(null) is called.
        messagesViewModel.start(currentUser?.uid?.takeUnless { isVisitorMode })
    }
    // The Unit key means onDispose fires only when AppNavigation leaves composition.
    // isAuthenticated.value is read at that moment, so leaving while still signed in keeps the
    // sync running.
    DisposableEffect(Unit) {
        onDispose { if (!sessionManager.isAuthenticated.value) messagesViewModel.start(null) }
    }

    // Opens the pending conversation requested by a notification tap.
    LaunchedEffect(pendingMessagePeerId, currentUser?.uid, isVisitorMode) {
        // Both early returns leave the peer id in the store. Because uid and visitor mode are
        // keys, the effect runs again after sign-in and then opens the conversation.
        val peerId = pendingMessagePeerId ?: return@LaunchedEffect
        if (isVisitorMode || currentUser?.uid.isNullOrBlank()) return@LaunchedEffect
        // The NavHost sets its graph when it is first laid out: wait for its first back stack entry.
        navController.currentBackStackEntryFlow.first()
        // The conversation is selected before navigating. On the Messages route a non-null
        // selected conversation also hides the bottom bar.
        messagesViewModel.openConversation(peerId)
        // Same options as a bottom-bar tab tap, so the Messages tab keeps its own saved stack.
        // navController.graph is only read after the wait above, because the graph is not set
        // until the NavHost first lays out.
        navController.navigate(Screen.Messages.route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
        // The id is consumed only after navigation. If a key change cancels this coroutine
        // earlier, the id stays pending and the relaunched effect handles it.
        NotificationDeepLinkStore.consumeMessage(peerId)
    }

    // A product link opens on Home, whichever tab is shown: Home opens its sheet and consumes it.
    LaunchedEffect(pendingProductId) {
        // This effect never clears pendingProductId itself. Since it is keyed on the id alone, it
        // runs again only when a different value arrives.
        if (pendingProductId == null) return@LaunchedEffect
        navController.currentBackStackEntryFlow.first()
        navigateToTab(Screen.Home, navController)
    }

    // The list order is the left-to-right order of the bottom bar.
    val items = listOf(
        Screen.Home,
        Screen.Search,
        Screen.Sell,
        Screen.Messages,
        Screen.Profile
    )
    // A background luminance below 0.5 counts as dark. For example, pure black gives 0 and is
    // dark, while white gives 1 and is light.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val unselectedTabColor = if (isDarkTheme) Color.White.copy(alpha = 0.60f) else KoloNavy.copy(alpha = 0.82f)
    val selectedTabColor = KoloOrange
    val selectedTabIndicator = KoloOrange.copy(alpha = 0.14f)

    Scaffold(
        bottomBar = {
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            val currentRoute = navBackStackEntry?.destination?.route
            
            // Hide bottom bar if a conversation is open
            val selectedConversation by messagesViewModel.selectedConversation.collectAsState()
            val showBottomBar = currentRoute != Screen.Messages.route || selectedConversation == null

            if (showBottomBar) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = if (isDarkTheme) Color(0xFF141414) else MaterialTheme.colorScheme.primary
                ) {
                    // A tab is selected only when the current route equals its route exactly, so
                    // on sub-screens such as Settings or product detail no tab is highlighted.
                    items.forEach { item ->
                        val isSelected = currentRoute == item.route
                        // A label key, localized, wins when one is set. Otherwise the screen's
                        // plain label is used, and the same text is also the icon's content
                        // description.
                        val tabLabel = item.labelKey?.let { localizationManager.localized(it) } ?: item.label
                        // Only two tabs can carry a badge: Messages, when unreadMessages > 0, and
                        // Profile, when notifCount > 0. The other tabs never show one.
                        NavigationBarItem(
                            icon = { 
                                BadgedBox(badge = {
                                    if (item.route == Screen.Messages.route && unreadMessages > 0) {
                                        // The count is shown as a plain number with no upper
                                        // limit, so 120 unread shows "120".
                                        Badge { Text(unreadMessages.toString()) }
                                    } else if (item.route == Screen.Profile.route && notifCount > 0) {
                                        Badge { Text(notifCount.toString()) }
                                    }
                                }) {
                                    Icon(
                                        imageVector = if (isSelected) item.selectedIcon else item.unselectedIcon,
                                        contentDescription = tabLabel
                                    )
                                }
                            },
                            label = {
                                Text(
                                    text = tabLabel,
                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                                )
                            },
                            selected = isSelected,
                            onClick = {
                                navController.navigate(item.route) {
                                    // Popping up to the start destination with saveState keeps the
                                    // back stack to the start destination plus the chosen tab. It
                                    // also stores the state of the tab being left.
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    // launchSingleTop stops a tap on the current tab from pushing
                                    // a duplicate entry. restoreState brings back whatever was
                                    // saved for the tab being opened.
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = selectedTabColor,
                                indicatorColor = selectedTabIndicator,
                                unselectedIconColor = unselectedTabColor,
                                selectedTextColor = selectedTabColor,
                                unselectedTextColor = unselectedTabColor
                            )
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // State for product editing
            val editingProductState = remember { mutableStateOf<Product?>(null) }
            // The state is remembered above the NavHost, so it lives through every destination
            // change inside it. The same MutableState object is handed to Home and Sell, and
            // Profile and product detail write to it.
            var editingProduct by editingProductState

            // Home is the start destination, so findStartDestination() in the tab and deep-link
            // navigation resolves to it.
            NavHost(navController = navController, startDestination = Screen.Home.route) {
                // Tab Screens with Animations
                composable(
                    route = Screen.Home.route,
                    enterTransition = { fadeIn(animationSpec = tween(400)) },
                    exitTransition = { fadeOut(animationSpec = tween(400)) }
                ) { backStackEntry ->
                    Box(modifier = Modifier) {
                        // The Home, Search, Messages and Profile tabs are each wrapped in
                        // SharedTwoPaneShell with their own Screen as current. Sell and the
                        // sub-screens are not wrapped.
                        SharedTwoPaneShell(
                            current = Screen.Home,
                            localizationManager = localizationManager,
                            isVisitorMode = isVisitorMode,
                            unreadMessages = unreadMessages,
                            notifCount = notifCount,
                            currentUser = currentUser,
                            navController = navController
                        ) {
                            // Receives the shared editing state and the activity-scoped view
                            // models, so Home sees the same message and search data as the other
                            // tabs.
                            AppNavigationEntry(
                                backStackEntry, localizationManager, sessionManager, messagesViewModel, navController,
                                editingProductState, searchViewModel
                            )
                        }
                    }
                }
                composable(
                    route = Screen.Search.route,
                    enterTransition = { fadeIn(animationSpec = tween(400)) },
                    exitTransition = { fadeOut(animationSpec = tween(400)) }
                ) { backStackEntry ->
                    SharedTwoPaneShell(Screen.Search, localizationManager, isVisitorMode, unreadMessages, notifCount, currentUser, navController) { 
                        // SearchDestination(...) returns a value that is then called with this
                        // destination's AnimatedContentScope receiver and back stack entry.
                        SearchDestination(localizationManager, sessionManager, searchViewModel, messagesViewModel, navController)(this, backStackEntry)
                    }
                }
                composable(
                    route = Screen.Sell.route,
                    enterTransition = { fadeIn(animationSpec = tween(400)) },
                    exitTransition = { fadeOut(animationSpec = tween(400)) }
                ) { backStackEntry ->
                    if (isVisitorMode) {
                        // Visitors get the sign-in prompt instead of Sell. isVisitorMode is read
                        // on each composition, so leaving visitor mode swaps in the Sell screen
                        // without a new navigation.
                        VisitorPrompt(localizationManager, sessionManager)
                    } else {
                        // Built the same way as Search: the returned value is called with the
                        // scope and entry, and it gets the shared editing state.
                        SellDestination(localizationManager, sessionManager, editingProductState)(this, backStackEntry)
                    }
                }
                composable(
                    route = Screen.Messages.route,
                    enterTransition = { fadeIn(animationSpec = tween(400)) },
                    exitTransition = { fadeOut(animationSpec = tween(400)) }
                ) { 
                    SharedTwoPaneShell(Screen.Messages, localizationManager, isVisitorMode, unreadMessages, notifCount, currentUser, navController) { 
                        // Uses the same activity-scoped MessagesViewModel whose selected
                        // conversation drives the bottom-bar visibility.
                        MessagesScreen(localizationManager, sessionManager, navController, messagesViewModel)
                    }
                }

                // These routes set no transitions of their own, so the NavHost default transitions
                // apply. The About and Help screens return by popping the back stack.
                composable("about") { AboutScreen(onBack = { navController.popBackStack() }, sessionManager = sessionManager) }
                composable("help") { HelpCenterScreen(onBack = { navController.popBackStack() }) }
                composable(Screen.WeeklyChallenge.route) {
                    WeeklyChallengeScreen(localizationManager, navController)
                }

                composable(
                    route = Screen.Profile.route,
                    enterTransition = { fadeIn(animationSpec = tween(400)) },
                    exitTransition = { fadeOut(animationSpec = tween(400)) }
                ) { 
                    SharedTwoPaneShell(Screen.Profile, localizationManager, isVisitorMode, unreadMessages, notifCount, currentUser, navController) { 
                        // The trailing lambda stores the picked product in the shared state before
                        // switching to the Sell tab, so it is already set when Sell composes.
                        MyProfileScreen(localizationManager, sessionManager, messagesViewModel, navController, settingsManager) { product ->
                            editingProduct = product
                            // As from Home: Sell opens as its tab, so the Profile tab keeps to Profile.
                            navigateToTab(Screen.Sell, navController)
                        }
                    }
                }

                // Sub Screens with Spring Animations
                composable(
                    route = Screen.Settings.route,
                    enterTransition = {
                        val shouldReverse = initialState.destination.route == Screen.MyReviews.route
                        if (shouldReverse) {
                            // Coming from MyReviews, Settings enters from the opposite side to a
                            // normal forward push. The exit below mirrors this when going to
                            // MyReviews.
                            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow))
                        } else {
                            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = spring(stiffness = Spring.StiffnessLow))
                        }
                    },
                    exitTransition = {
                        val shouldReverse = targetState.destination.route == Screen.MyReviews.route
                        if (shouldReverse) {
                            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow))
                        } else {
                            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = spring(stiffness = Spring.StiffnessLow))
                        }
                    },
                    popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow)) },
                    popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow)) }
                ) { 
                    // About and Help are pushed on top of Settings, so their back action returns
                    // here.
                    SettingsScreen(localizationManager, settingsManager, sessionManager,
                        onNavigateToAbout = { navController.navigate("about") },
                        onNavigateToHelp = { navController.navigate("help") }
                    )
                }
                
                // A standard forward-push slide, with the pop transitions sliding the other way.
                // MyReviews and ProductDetail use the same four transitions.
                composable(
                    Screen.Notifications.route,
                    enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = spring(stiffness = Spring.StiffnessLow)) },
                    exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = spring(stiffness = Spring.StiffnessLow)) },
                    popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow)) },
                    popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow)) }
                ) {
                    NotificationsScreen(localizationManager, sessionManager, settingsManager, navController)
                }

                composable(
                    Screen.MyReviews.route,
                    enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = spring(stiffness = Spring.StiffnessLow)) },
                    exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = spring(stiffness = Spring.StiffnessLow)) },
                    popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow)) },
                    popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow)) }
                ) { 
                    MyReviewsScreen(localizationManager, sessionManager, navController)
                }
                // role defaults to "buyer" and isEdit to false when the route does not give them.
                // role is not read in this destination.
                composable(
                    route = Screen.Auth.route,
                    arguments = listOf(
                        navArgument("role") { defaultValue = "buyer" },
                        navArgument("isEdit") { defaultValue = false; type = NavType.BoolType }
                    ),
                    enterTransition = { 
                        val isEdit = targetState.arguments?.getBoolean("isEdit") ?: false
                        if (isEdit) {
                            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, animationSpec = spring(stiffness = Spring.StiffnessLow))
                        } else {
                            fadeIn(animationSpec = tween(400)) 
                        }
                    },
                    exitTransition = { 
                        val isEdit = initialState.arguments?.getBoolean("isEdit") ?: false
                        if (isEdit) {
                            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down, animationSpec = spring(stiffness = Spring.StiffnessLow))
                        } else {
                            fadeOut(animationSpec = tween(400)) 
                        }
                    },
                    popEnterTransition = { 
                        val isEdit = targetState.arguments?.getBoolean("isEdit") ?: false
                        if (isEdit) {
                            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, animationSpec = spring(stiffness = Spring.StiffnessLow))
                        } else {
                            fadeIn(animationSpec = tween(400)) 
                        }
                    },
                    popExitTransition = { 
                        val isEdit = initialState.arguments?.getBoolean("isEdit") ?: false
                        if (isEdit) {
                            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down, animationSpec = spring(stiffness = Spring.StiffnessLow))
                        } else {
                            fadeOut(animationSpec = tween(400)) 
                        }
                    }
                ) { backStackEntry ->
                    val isEdit = backStackEntry.arguments?.getBoolean("isEdit") ?: false
                    // isEdit uses the same false fallback as the transitions, so the screen mode
                    // and the animation always agree.
                    AuthScreen(
                        localizationManager = localizationManager,
                        sessionManager = sessionManager,
                        isEditMode = isEdit,
                        navController = navController
                    )
                }
                composable(
                    route = Screen.ProductDetail.route,
                    enterTransition = {
                        slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = spring(stiffness = Spring.StiffnessLow))
                    },
                    exitTransition = {
                        slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = spring(stiffness = Spring.StiffnessLow))
                    },
                    popEnterTransition = {
                        slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow))
                    },
                    popExitTransition = {
                        slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = spring(stiffness = Spring.StiffnessLow))
                    }
                ) { backStackEntry ->
                    val prodId = backStackEntry.arguments?.getString("productId")
                    // product has no remember key, while unavailable is reset whenever prodId
                    // changes.
                    var product by remember { mutableStateOf<Product?>(null) }
                    var unavailable by remember(prodId) { mutableStateOf(false) }
                    // Worked case: a cache hit sets product and skips the network. A miss calls
                    // fetchProductById. If that also returns null, unavailable becomes true and
                    // the not-found view shows.
                    LaunchedEffect(prodId) {
                        // A missing productId argument skips both lookups and goes straight to the
                        // not-found view.
                        if (prodId == null) { unavailable = true; return@LaunchedEffect }
                        // Cache first, then a live lookup on a cache miss.
                        product = FirestoreManager.resolveProductFromCache(prodId)
                        if (product == null) {
                            product = FirestoreManager.fetchProductById(prodId)
                        }
                        unavailable = product == null
                    }
                    // Three outcomes: loading while product is null and unavailable is false, not
                    // found when both say so, and otherwise the detail screen.
                    if (product == null) {
                        when {
                            // Still resolving: block touches and show a spinner.
                            !unavailable -> Box(
                                modifier = Modifier.fillMaxSize().clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {}
                                ),
                                contentAlignment = Alignment.Center
                            ) { CircularProgressIndicator() }
                            // Not found in cache nor live.
                            else -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // A decorative icon with no content description. Only the
                                    // localized title is announced.
                                    Icon(Icons.Default.Inventory2, contentDescription = null,
                                        modifier = Modifier.size(48.dp),
                                        tint = MaterialTheme.colorScheme.secondary)
                                    Spacer(Modifier.height(16.dp))
                                    Text(
                                        localizationManager.localized("product_detail.unavailable.title"),
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    } else {
                        ProductDetailScreen(
                            product = product!!,
                            localizationManager = localizationManager,
                            sessionManager = sessionManager,
                            navController = navController,
                            onEdit = {
                                editingProduct = it
                                navController.navigate(Screen.Sell.route) {
                                    popUpTo(Screen.Home.route) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            onSoldToDone = { triggerRating ->
                                editingProduct = null
                                navController.navigate(Screen.Home.route) {
                                    popUpTo(Screen.Home.route) { inclusive = true }
                                    launchSingleTop = true
                                }
                                if (triggerRating) searchViewModel.notifyRatingDue()
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Posts a local system notification. With [hideSensitiveBody] the body is replaced by a generic
 * text and the notification is kept off the lock screen.
 */
internal fun postPhoneNotification(
    context: Context,
    channelId: String,
    channelTitle: String,
    title: String,
    body: String,
    id: Int,
    hideSensitiveBody: Boolean
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
    ) {
        return
    }
    // Notification channels exist only from API 26, so below that only the builder's priority and
    // visibility settings apply.
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The wanted channel settings are built fresh on every call: high importance, vibration,
        // lights, and lock screen visibility depending on hideSensitiveBody.
        val channel = NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_HIGH).apply {
            lockscreenVisibility = if (hideSensitiveBody) Notification.VISIBILITY_SECRET else Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            enableLights(true)
        }
        // Recreate an existing channel whose importance or lock screen visibility is too restrictive.
        val existing = manager.getNotificationChannel(channelId)
        // Android lets an app change a channel's importance or lock screen visibility only before
        // the channel is first created. Deleting it lets createNotificationChannel apply the new
        // settings. For example, an existing channel at IMPORTANCE_DEFAULT, which is below HIGH,
        // is recreated. In hidden mode a channel that is PUBLIC but HIGH is kept.
        if (existing != null &&
            (existing.importance < NotificationManager.IMPORTANCE_HIGH ||
                (!hideSensitiveBody && existing.lockscreenVisibility != Notification.VISIBILITY_PUBLIC))
        ) {
            manager.deleteNotificationChannel(channelId)
        }
        // When the channel already exists and was not deleted, this call keeps its current
        // importance and visibility.
        manager.createNotificationChannel(channel)
    }
    // In hidden mode the real body never reaches the notification. The generic text is fixed in
    // French and not localized.
    val displayBody = if (hideSensitiveBody) "Nouvelle activit\u00e9 dans LanvaTo" else body
    // setAutoCancel dismisses the notification when tapped. PRIORITY_HIGH and the per-notification
    // visibility are what count on versions without channels.
    val notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.app_icon))
        .setContentTitle(title)
        .setContentText(displayBody)
        .setStyle(NotificationCompat.BigTextStyle().bigText(displayBody))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setColor(ContextCompat.getColor(context, R.color.kolo_orange))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(if (hideSensitiveBody) NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PUBLIC)
        .build()
    // Posting with an id already in use replaces that earlier notification instead of adding a
    // second one.
    NotificationManagerCompat.from(context).notify(id, notification)
}

/**
 * Fills the screen with a centered icon, a fixed French title and explanation, and a single
 * button. Only the button label comes from the localization manager.
 */
@Composable
fun VisitorPrompt(localizationManager: LocalizationManager, sessionManager: SessionManager) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Email, null, modifier = Modifier.size(80.dp), tint = MaterialTheme.colorScheme.secondary)
        Spacer(modifier = Modifier.height(16.dp))
        Text("Connectez-vous pour discuter", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Text("L'échange de messages nécessite un compte pour assurer la sécurité de tous.", color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(24.dp))
        Button(
            onClick = {
                sessionManager.signOut()
            },
            shape = RoundedCornerShape(50), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
        ) { Text(localizationManager.localized("settings.signin"), fontWeight = FontWeight.Bold) }
    }
}
