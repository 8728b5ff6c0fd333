package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.Product

/**
 * Cheapest first; equal prices keep their input order.
 */
private fun priceAscComparator(): Comparator<Product> = compareBy { it.price }
