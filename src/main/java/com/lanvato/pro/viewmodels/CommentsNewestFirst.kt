/*
 * Sorts comments by createdAtMs in descending order, so the newest comment comes first.
 */
package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.ProductComment

class CommentsNewestFirst : Comparator<ProductComment> {
    override fun compare(a: ProductComment, b: ProductComment): Int =
        compareValues(b.createdAtMs, a.createdAtMs)
}
