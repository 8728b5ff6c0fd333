/*
 * No-argument callback that lets non-suspending code start the scroll by launching
 * AnimateToSecondPage on the held coroutine scope.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AnimateToSecondPageAction(
	private val coroutineScope: CoroutineScope,
	private val pagerState: PagerState,
) : () -> Unit {
	override fun invoke() {
		// Returns at once; the animation runs later in the launched coroutine.
		coroutineScope.launch(block = AnimateToSecondPage(pagerState))
	}
}
