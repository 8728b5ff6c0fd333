/*
 * Share theme values; generateAndStoreShareImage passes on only the id.
 */
package com.lanvato.pro.ui.home

import androidx.compose.ui.graphics.Color

data class ShareTheme(val id: Int, val name: String, val colors: List<Color>, val textColor: Color)
