/*
 * A suspend step that animates the pager to index 1, which is its second page.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.pager.PagerState

internal class ScrollToPageOneCoroutine(
    private val pagerState: PagerState
) {
    suspend fun run() { pagerState.animateScrollToPage(1) }
}
