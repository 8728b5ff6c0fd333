// Stand-in for an explicit-image classifier: no served package classifies images here, so this
// plain stand-in accepts every photo. The publishing flow that calls it runs unchanged.
package com.lanvato.pro.managers

import android.graphics.Bitmap

object ContentModerationService {
    fun isSafe(bitmap: Bitmap): Boolean = true
}
