/*
 * A suspend step that shows the French report-sent confirmation in the given snackbar host.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal class ReportSentCoroutine(
    private val snackbarHostState: SnackbarHostState
) {
    suspend fun run() { snackbarHostState.showSnackbar("Signalement envoyé.") }
}
