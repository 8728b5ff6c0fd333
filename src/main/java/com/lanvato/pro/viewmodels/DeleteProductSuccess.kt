/*
 * Turns a success listener that receives a Void result into a plain callback with no arguments.
 */
package com.lanvato.pro.viewmodels

internal class DeleteProductSuccess(
    private val onSuccess: () -> Unit,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) = onSuccess()
}
