/*
 * A callback with no arguments whose invocation has no effect.
 */
package com.lanvato.pro.viewmodels

internal object FollowNoOp : () -> Unit {
    override fun invoke() {}
}
