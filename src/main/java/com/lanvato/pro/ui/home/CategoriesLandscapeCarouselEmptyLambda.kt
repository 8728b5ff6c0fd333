/*
 * Singleton no-op callback; invoking it does nothing at all.
 */
package com.lanvato.pro.ui.home

private object CategoriesLandscapeCarouselEmptyLambda : () -> Unit {
    override fun invoke() {}
}
