/*
 * Click callback that forwards each invocation unchanged to the supplied public-ID handler.
 */
package com.lanvato.pro.ui.home

internal class OpenPublicIdClick(
    private val onOpenPublicId: () -> Unit
) : () -> Unit {
    override fun invoke() = onOpenPublicId()
}
