/*
 * Sorts products by createdAt milliseconds in descending order, so the newest product comes first.
 */
package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.Product

class ProductsNewestFirst : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int =
        compareValues(b.createdAt.time, a.createdAt.time)
}
