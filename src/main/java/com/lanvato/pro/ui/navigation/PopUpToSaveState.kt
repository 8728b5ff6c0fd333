package com.lanvato.pro.ui.navigation

import androidx.navigation.PopUpToBuilder

/** A tab switch pops back to the start and keeps the state of what it pops, to restore it later. */
internal object PopUpToSaveState : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.saveState = true
    }
}
