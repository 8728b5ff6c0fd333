package com.lanvato.pro.ui.home

/**
 * Ignores its argument and always returns null, whatever item is passed.
 */
private class ALaUneNullItemLambda : Function1<Any, Nothing?> {
    override fun invoke(p1: Any): Nothing? = null
}
