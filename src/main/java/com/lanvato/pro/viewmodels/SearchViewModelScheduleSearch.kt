/*
 * Waits debounceMs when positive, then runs the search; otherwise runs immediately.
 */
package com.lanvato.pro.viewmodels

import kotlinx.coroutines.delay

private suspend fun SearchViewModel.scheduleSearch(debounceMs: Long) {
        if (debounceMs > 0) delay(debounceMs)
        runSearch()
    }
