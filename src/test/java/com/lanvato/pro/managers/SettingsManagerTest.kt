package com.lanvato.pro.managers

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun keepsTheChosenThemeAndCurrency() {
        assertEquals(AppTheme.SYSTEM, SettingsManager(context).currentTheme.value)
        SettingsManager(context).apply {
            setTheme(AppTheme.DARK)
            setCurrency(AppCurrency.CDF)
        }
        val reopened = SettingsManager(context)
        assertEquals(AppTheme.DARK, reopened.currentTheme.value)
        assertEquals(AppCurrency.CDF, reopened.currentCurrency.value)
    }
}
