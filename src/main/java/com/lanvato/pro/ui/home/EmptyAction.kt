package com.lanvato.pro.ui.home

// Click handler that does nothing.
internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
