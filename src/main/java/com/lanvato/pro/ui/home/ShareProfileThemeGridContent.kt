/*
 * Fills a lazy grid with one tappable swatch cell per profile share theme and highlights the cell
 * whose theme is currently selected. The class is itself a function of LazyGridScope, so an
 * instance can be passed wherever grid content is expected, and invoking it adds the items. The
 * selected theme is kept in a MutableState that is shared with every cell's click handler. Each
 * cell reads that state's value while composing, so the highlight follows the state when it
 * changes.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ShareProfileThemeGridContent(
    private val selectedTheme: MutableState<ProfileShareTheme>
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        val state = selectedTheme;
        // Each cell's click handler is remembered with its theme as the key, so it is rebuilt only
        // when that slot's theme changes, and it always receives the same shared state.
        gridScope.items(profileShareThemes) { theme ->
            val isSelected: Boolean;
            // Selection is matched by id rather than by object equality, so a theme object with
            // the same id still counts as selected.
            if (state.value.id == theme.id) {
                isSelected = true;
            } else {
                isSelected = false;
            }
            // Selected theme gets a tinted background and a border in its primary color
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) theme.primaryColor.copy(alpha = 0.1f) else Color.Transparent)
                    .border(2.dp, if (isSelected) theme.primaryColor else Color.Transparent, RoundedCornerShape(12.dp))
                    .clickable(onClick = remember(theme) { ShareProfileThemeSelectAction(theme, state) })
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This 40 dp circle in the theme's primary color previews the theme whether or not
                // it is selected.
                Box(Modifier.size(40.dp).background(theme.primaryColor, CircleShape));
                Spacer(Modifier.height(8.dp));
                // A selected label uses the theme's primary color in bold, and other labels use
                // the scheme's onBackground color.
                Text(
                    text = theme.name,
                    color = if (isSelected) theme.primaryColor else MaterialTheme.colorScheme.onBackground,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                );
            }
        }
    }
}
