/*
 * A shared callback that does nothing when invoked, for callers that need no completion action.
 */
package com.lanvato.pro.stores

internal object NoOpFollowingTargetDone : () -> Unit {
    override fun invoke() {}
}
