/*
 * Turns an index into its item's content type via the contentType function.
 */
package com.lanvato.pro.ui.home

internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
