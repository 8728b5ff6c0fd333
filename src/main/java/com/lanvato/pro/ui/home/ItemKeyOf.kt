/*
 * Turns an index into its item's key via the key function.
 */
package com.lanvato.pro.ui.home

internal class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
