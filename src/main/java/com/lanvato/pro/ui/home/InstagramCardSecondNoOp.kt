/*
 * Second shared click action that does nothing and returns Unit when invoked.
 */
package com.lanvato.pro.ui.home

private object InstagramCardSecondNoOp : () -> Unit {
    override fun invoke() = Unit
}
