/*
 * A no-argument callback that starts a coroutine in the given scope to run the page-one pager
 * scroll.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToPageOneAction(
    private val coroutineScope: CoroutineScope,
    private val pagerState: PagerState
) : () -> Unit {
    override fun invoke() {
        // The launch is needed because the scroll suspends and invoke cannot.
        coroutineScope.launch {
            ScrollToPageOneCoroutine(pagerState).run()
        }
    }
}
