/*
 * Shared click action that does nothing and returns Unit when invoked.
 */
package com.lanvato.pro.ui.home

private object InstagramCardFirstNoOp : () -> Unit {
    override fun invoke() = Unit
}
