/*
 * Suspend block, meant to be passed to launch, that animates the held pager to page 1.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class AnimateToSecondPage(
	private val pagerState: PagerState,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		pagerState.animateScrollToPage(1)
	}
}
