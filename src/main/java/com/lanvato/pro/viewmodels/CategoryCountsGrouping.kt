package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.Product

/**
 * Groups products by category; products with a null category form their own null key group.
 */
class CategoryCountsGrouping(private val source: Iterable<Product>) : Grouping<Product, String?> {
    override fun sourceIterator(): Iterator<Product> = source.iterator()
    override fun keyOf(element: Product): String? = element.category
}

/** How many products each category holds; products without a category are not counted. */
fun discoverCategoryCounts(products: List<Product>): Map<String, Int> =
    CategoryCountsGrouping(products).eachCount().mapNotNull { (category, count) -> category?.let { it to count } }.toMap()
