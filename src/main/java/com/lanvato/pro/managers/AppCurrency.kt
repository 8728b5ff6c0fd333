package com.lanvato.pro.managers

/** The currencies a price can be given in; `code` is what is saved. */
enum class AppCurrency(val code: String) {
    /**
     * The code is what is saved. Changing one breaks choices saved under the old code.
     */
    USD("USD"),
    CDF("CDF"),
    XAF("XAF")
}
