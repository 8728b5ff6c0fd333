/*
 * A callback with no arguments whose invocation has no effect.
 */
package com.lanvato.pro.viewmodels

internal object DeleteProductNoOp : () -> Unit {
    override fun invoke() {}
}
