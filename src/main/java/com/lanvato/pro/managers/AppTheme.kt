package com.lanvato.pro.managers

/** Light, dark, or whatever the device is set to. */
enum class AppTheme {
    LIGHT,
    DARK,
    /**
     * SYSTEM follows the device's light or dark setting instead of fixing one.
     */
    SYSTEM
}
