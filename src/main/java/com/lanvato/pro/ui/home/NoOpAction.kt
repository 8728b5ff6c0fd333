package com.lanvato.pro.ui.home

/** Callback that does nothing. */
private object NoOpAction : () -> Unit {
    /**
     * Returns immediately; usable wherever a callback is required but nothing should happen.
     */
    override fun invoke() = Unit
}
