/*
 * Fills a button row with an icon and a label that both switch on one flag, whether certification
 * is pending. When pending, it shows a clock icon with the in-progress text; otherwise it shows a
 * verified-user icon with the request text.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CertificationButtonContent(isCertificationPending: Boolean) {
    // The null content description leaves the Text beside it as the only spoken label.
    Icon(
        if (isCertificationPending) Icons.Default.Schedule else Icons.Default.VerifiedUser,
        null,
        Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    // Reads the same flag as the icon, so the icon and the text always change together.
    Text(
        if (isCertificationPending) "Demande en cours de traitement" else "Demander la certification",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
