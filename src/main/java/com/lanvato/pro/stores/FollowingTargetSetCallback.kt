/*
 * Wraps a no-argument callback so that a (Void?) -> Unit completion result invokes it.
 */
package com.lanvato.pro.stores

internal class FollowingTargetSetCallback(
    private val onDone: () -> Unit
) : (Void?) -> Unit {

    override fun invoke(result: Void?) {
        onDone()
    }
}
