/*
 * Same as NoOpActionA: a singleton callback whose invoke does nothing.
 */
package com.lanvato.pro.ui.home

internal object NoOpActionB : () -> Unit {
    override fun invoke() {}
}
