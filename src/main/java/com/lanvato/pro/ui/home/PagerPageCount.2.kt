package com.lanvato.pro.ui.home

private object PagerPageCount : () -> Int {
    /**
     * The pager always has exactly two pages; page indices are 0 and 1.
     */
    override fun invoke(): Int = 2
}
