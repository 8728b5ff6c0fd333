/*
 * Turns a non-null cover picker error into a long toast; a null error is silently ignored.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.widget.Toast

internal class SettingsScreenCoverPickerError(
    private val context: Context,
) : (String?) -> Unit {
    override fun invoke(err: String?) {
        if (err != null) Toast.makeText(context, err, Toast.LENGTH_LONG).show()
    }
}
