/*
 * Orders products by ascending price, so the cheapest product comes first.
 */
package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.Product

internal fun priceAscComparator(): Comparator<Product> = compareBy { it.price }
