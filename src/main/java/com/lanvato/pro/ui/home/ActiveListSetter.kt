/*
 * Builds a callback that hands each chosen ProfileListDestination, with the activeList state, to
 * setActiveList.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ActiveListSetter(
    activeList: MutableState<ProfileListDestination>
): (ProfileListDestination) -> Unit = { setActiveList(activeList, it) }
