/*
 * Stops the pull-to-refresh indicator when invoked.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshState

/**
 * PullToRefreshState is an experimental Material 3 API and needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class RefreshEndAction(
    private val pullRefreshState: PullToRefreshState,
) : () -> Unit {
    override fun invoke() {
        pullRefreshState.endRefresh()
    }
}
