/*
 * Click handler that forwards directly to the visit-profile callback, adding nothing.
 */
package com.lanvato.pro.ui.home

internal class VisitProfileClick(private val onVisitProfile: () -> Unit) : () -> Unit {
    override fun invoke() {
        this.onVisitProfile()
    }
}
