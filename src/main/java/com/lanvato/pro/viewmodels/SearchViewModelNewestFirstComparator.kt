/*
 * Orders products newest first by their creation time in milliseconds.
 */
package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.Product

internal fun newestFirstComparator(): Comparator<Product> = compareByDescending { p -> p.createdAt.time }
