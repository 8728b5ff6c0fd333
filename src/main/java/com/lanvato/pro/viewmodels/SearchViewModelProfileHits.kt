/*
 * Drops seller profiles whose id is blocked, keeping the others in order.
 */
package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.SellerPublicProfile

internal fun SearchViewModel.profileHits(list: List<SellerPublicProfile>, blocked: Set<String>): List<SellerPublicProfile> {
        return list.filterNot { blocked.contains(it.id) }
    }
