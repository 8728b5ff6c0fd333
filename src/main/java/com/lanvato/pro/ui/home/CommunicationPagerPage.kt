/*
 * Draws one page of a two-page pager from its index: page 0 shows messages and page 1 shows
 * notifications. The states for visitor mode and the current user are read during composition, so
 * a change to either recomposes the page.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.viewmodels.HomeViewModel
import com.lanvato.pro.viewmodels.MessagesViewModel

internal class CommunicationPagerPage(
	private val localizationManager: LocalizationManager,
	private val sessionManager: SessionManager,
	private val vm: MessagesViewModel,
	private val homeViewModel: HomeViewModel,
	private val onOpenNotificationTarget: (NotificationItem) -> Unit,
	private val isVisMode: State<Boolean>,
	private val currUser: State<FirebaseUser?>,
) {
	@Composable
	operator fun PagerScope.invoke(page: Int) {
		// Any index other than 0 or 1 draws nothing.
		when (page) {
			0 -> {
				// In visitor mode the realtime pane is replaced by VisitorMessagesView, which gets
				// only the two managers.
				if (isVisMode.value) {
					VisitorMessagesView(
						localizationManager = localizationManager,
						sessionManager = sessionManager,
					)
				} else {
					RealtimeMessagesPane(
						vm = vm,
						currentUser = currUser.value,
						isVisitorEnabled = isVisMode.value,
						homeViewModel = homeViewModel,
						sessionManager = sessionManager,
						localizationManager = localizationManager,
					)
				}
			}

			1 -> {
				NotificationsScreen(
					localizationManager = localizationManager,
					sessionManager = sessionManager,
					onOpenNotificationTarget = onOpenNotificationTarget,
				)
			}
		}
	}
}
