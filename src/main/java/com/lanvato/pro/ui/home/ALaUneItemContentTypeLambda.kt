/*
 * Adapts an item-based content-type function to the index-based form lazy lists use.
 */
package com.lanvato.pro.ui.home

private class ALaUneItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
