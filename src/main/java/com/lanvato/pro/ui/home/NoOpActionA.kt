/*
 * Stateless singleton callback that takes no arguments and does nothing when invoked.
 */
package com.lanvato.pro.ui.home

internal object NoOpActionA : () -> Unit {
    override fun invoke() {}
}
