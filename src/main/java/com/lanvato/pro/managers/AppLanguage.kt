package com.lanvato.pro.managers

/** The app's languages; `code` keys the translation maps and the saved choice. */
enum class AppLanguage(val code: String) {
    /**
     * Codes are lowercase, unlike the constant names. Lookups and saves must use code.
     */
    FR("fr"),
    LN("ln"),
    EN("en")
}
