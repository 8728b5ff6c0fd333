/*
 * Keeps the theme, currency and a notification privacy flag in a private SharedPreferences file,
 * and mirrors theme and currency in StateFlows. The setters update the flow first, then save
 * asynchronously with apply.
 */
package com.lanvato.pro.managers

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("kolo_settings", Context.MODE_PRIVATE)

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no AppTheme entry; a
     * missing key gives "SYSTEM".
     */
    private val _currentTheme = MutableStateFlow(
        AppTheme.valueOf(
            prefs.getString("selected_theme", "SYSTEM") ?: "SYSTEM"
        )
    )
    val currentTheme: StateFlow<AppTheme> = _currentTheme.asStateFlow()

    private val _currentCurrency = MutableStateFlow(
        AppCurrency.entries.find {
            it.code == prefs.getString("selected_currency", "USD")
        } ?: AppCurrency.USD
    )
    val currentCurrency: StateFlow<AppCurrency> = _currentCurrency.asStateFlow()

    fun setTheme(theme: AppTheme) {
        _currentTheme.value = theme
        prefs.edit().putString("selected_theme", theme.name).apply()
    }

    fun setCurrency(currency: AppCurrency) {
        _currentCurrency.value = currency
        prefs.edit().putString("selected_currency", currency.code).apply()
    }

    /**
     * Read from prefs on each call rather than held in a flow, defaulting to false.
     */
    fun hideSensitiveNotificationBody(): Boolean {
        return prefs.getBoolean("notification_hide_sensitive", false)
    }

    fun setHideSensitiveNotificationBody(value: Boolean) {
        prefs.edit().putBoolean("notification_hide_sensitive", value).apply()
    }
}
