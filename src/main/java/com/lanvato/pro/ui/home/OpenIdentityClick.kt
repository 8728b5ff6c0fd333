/*
 * Click callback that forwards each invocation unchanged to the supplied identity handler.
 */
package com.lanvato.pro.ui.home

internal class OpenIdentityClick(
    private val onOpenIdentity: () -> Unit
) : () -> Unit {
    override fun invoke() = onOpenIdentity()
}
