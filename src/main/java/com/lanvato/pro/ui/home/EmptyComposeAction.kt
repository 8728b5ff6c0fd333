/*
 * Single stateless instance whose invoke does nothing; a placeholder callback.
 */
package com.lanvato.pro.ui.home

internal object EmptyComposeAction : () -> Unit {
    override fun invoke() {}
}
