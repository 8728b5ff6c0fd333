/*
 * Pairs a recorded audio Uri with its length in seconds.
 */
package com.lanvato.pro.ui.home

import android.net.Uri

internal data class RecordedVoice(
    val uri: Uri,
    val durationSec: Double
)
