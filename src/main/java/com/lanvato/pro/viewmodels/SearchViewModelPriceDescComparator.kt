/*
 * Orders products by descending price, so the most expensive comes first.
 */
package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.Product

internal fun priceDescComparator(): Comparator<Product> = compareByDescending { it.price }
