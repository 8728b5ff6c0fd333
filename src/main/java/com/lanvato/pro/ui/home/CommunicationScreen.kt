/*
 * Builds the Messages tab. MessagesScreen adds up the unread counts from the conversation list and
 * from a NotificationsStore that follows the signed-in user, then passes both counts to
 * CommunicationScreen. CommunicationScreen uses one pager state to keep a two-entry tab row and a
 * horizontal pager in step. Tapping a tab animates the pager, swiping moves the tab highlight, and
 * opening a conversation jumps straight to page 0. CommunicationPagerPage draws each page from the
 * session states and the two view models it is given.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.ui.navigation.NotificationTapHandler
import com.lanvato.pro.ui.navigation.VisitorPrompt
import com.lanvato.pro.viewmodels.HomeViewModel
import com.lanvato.pro.viewmodels.MessagesViewModel
import kotlinx.coroutines.launch

/** The Messages tab: conversations and notifications, each page with its unread badge. */
@Composable
fun CommunicationScreen(
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    messagesViewModel: MessagesViewModel,
    numUnreadMessages: Int,
    numUnreadNotifs: Int,
    onPeerClick: (NotificationItem) -> Unit
) {
    // Held as a State rather than unwrapped, so the page object reads the current visitor flag
    // whenever it draws, not a value captured at construction.
    val isVisitor = sessionManager.isVisitorMode.collectAsState()
    val user = sessionManager.user.collectAsState()
    val homeViewModel: HomeViewModel = viewModel()
    // The page count comes from PagerPageCount, while the tab row below always builds two tabs,
    // indexes 0 and 1.
    val pagerState = rememberPagerState(pageCount = PagerPageCount)
    val scope = rememberCoroutineScope()
    // Rebuilt on every recomposition. The pager below calls it with each page index.
    val page = CommunicationPagerPage(localizationManager, sessionManager, messagesViewModel, homeViewModel, onPeerClick, isVisitor, user)
    // An opened conversation shows on the Messages page, whichever page was left open before.
    val selected by messagesViewModel.selectedConversation.collectAsState()
    // Keyed on the conversation id, so it runs again only when a different conversation is opened,
    // not on every emission of the same one. Closing a conversation (null) leaves the page where
    // it is. scrollToPage jumps without animation.
    LaunchedEffect(selected?.id) { if (selected != null) pagerState.scrollToPage(0) }
    Column(Modifier.fillMaxSize()) {
        // The highlight follows the pager's currentPage, so a swipe moves it without any click.
        TabRow(selectedTabIndex = pagerState.currentPage) {
            // Index 0 is conversations and 1 is notifications; the same index is the page each tab
            // scrolls to.
            listOf("comm.messages" to numUnreadMessages, "comm.notifications" to numUnreadNotifs).forEachIndexed { index, (key, count) ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                    text = {
                        BadgedBox(badge = { if (count > 0 && !isVisitor.value) Badge { Text(count.toString()) } }) {
                            Text(localizationManager.localized(key))
                        }
                    }
                )
            }
        }
        // Each page index is drawn by the same page object built above.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index -> with(page) { invoke(index) } }
    }
}

/**
 * The Messages route: [CommunicationScreen] with the unread counts, where a tapped notification
 * goes where it points.
 */
@Composable
fun MessagesScreen(
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    navController: NavHostController,
    messagesViewModel: MessagesViewModel
) {
    // Collected only to add up the per-conversation unread counts passed below.
    val conversations by messagesViewModel.conversations.collectAsState()
    val user = sessionManager.user.collectAsState()
    // Remembered, so one store lives as long as this screen stays in composition.
    val notifications = remember { NotificationsStore() }
    val notificationList by notifications.notifications.collectAsState()
    // Keyed on the uid. When the user changes from A to B, onDispose stops the observation of A
    // before B is observed. When the uid becomes null, only stop runs and nothing new is observed.
    DisposableEffect(user.value?.uid) {
        user.value?.uid?.let(notifications::observe)
        onDispose { notifications.stop() }
    }
    CommunicationScreen(
        localizationManager = localizationManager,
        sessionManager = sessionManager,
        messagesViewModel = messagesViewModel,
        numUnreadMessages = conversations.sumOf { it.unreadCount },
        numUnreadNotifs = notificationList.count { !it.isRead },
        onPeerClick = NotificationTapHandler(navController, messagesViewModel, user)
    )
}

/** What a visitor sees in place of the conversations: the app's sign-in prompt for messaging. */
@Composable
fun VisitorMessagesView(localizationManager: LocalizationManager, sessionManager: SessionManager) =
    VisitorPrompt(localizationManager, sessionManager)
