package com.lanvato.pro.ui.home

/** `items` contentType lambda: the content type of the item at an index. */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must be within items. A null content type is passed through unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
