/*
 * Shows a non-null picker error message as a long toast; a null error shows nothing.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.widget.Toast

internal class SettingsScreenAvatarPickerError(
    private val context: Context,
) : (String?) -> Unit {
    override fun invoke(err: String?) {
        if (err != null) Toast.makeText(context, err, Toast.LENGTH_LONG).show()
    }
}
