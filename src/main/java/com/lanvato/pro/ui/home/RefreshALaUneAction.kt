/*
 * Exposes the view model's refreshALaUne call as a callback that takes no arguments.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.HomeViewModel

class RefreshALaUneAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshALaUne()
}
