/*
 * Click callback that forwards each invocation unchanged to the supplied balance handler.
 */
package com.lanvato.pro.ui.home

internal class BalanceClick(
    private val onBalanceClick: () -> Unit
) : () -> Unit {
    override fun invoke() = onBalanceClick()
}
