/*
 * Gives each screen state a named one-line read or write, so handlers pass the state object and
 * the value instead of touching the state themselves. Writes go through MutableState.value, which
 * makes every composable that read that state recompose. The generic setters take any type; the
 * named ones fix Boolean or String.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// The small state reads and writes that the profile and settings handlers call by name.

internal fun <T> setActiveList(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setFollowerProfilePreview(state: MutableState<T>, value: T) { state.value = value }
internal fun setShowIdentityEditor(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowPublicIdEditor(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowNicknameEditor(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowCertLegalWarning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setCertFullName(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertPhone(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertAddress(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertCountry(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertShopName(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertBusinessType(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertSiret(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertWebsite(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertInstagram(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertMonthlyRev(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertYears(state: MutableState<String>, value: String) { state.value = value }
internal fun setCertJustification(state: MutableState<String>, value: String) { state.value = value }
/**
 * Unlike the other certification setters, this one needs a MutableState<String?>. MutableState is
 * invariant, so a MutableState<String>, such as the one the certification item takes, does not fit
 * here, and null is a value it can store.
 */
internal fun setCertFeedback(state: MutableState<String?>, value: String?) { state.value = value }
internal fun <T> setMenuExpanded(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setFirestoreError(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setUpdatingId(state: MutableState<T>, value: T) { state.value = value }
/**
 * The three readers return state.value. When called during composition, that read subscribes the
 * caller to later changes of the state.
 */
internal fun <T> updatingIdValue(state: State<T>): T = state.value
internal fun <T> listenErrorValue(state: State<T>): T = state.value
internal fun <T> ticketsValue(state: State<T>): T = state.value
