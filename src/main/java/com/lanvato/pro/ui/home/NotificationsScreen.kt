/*
 * Lists the signed-in user's notifications from a remembered NotificationsStore. That store is
 * observed only while there is a user who is not a visitor, and it is stopped whenever either of
 * those changes. Visitors and signed-out sessions get a sign-in prompt, and the list is never
 * composed for them. A tap on a row marks the notification read in the store before handing it to
 * the caller, and the trash button deletes it through the same store. The back row appears only
 * when a NavHostController is supplied.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.ui.theme.KoloOrange
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The signed-in user's notifications, newest first: a tap marks one read and opens what it points
 * to; each can be deleted. Visitors are asked to sign in. As its own route it has a back button.
 */
@Composable
fun NotificationsScreen(
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    settingsManager: SettingsManager? = null,
    navController: NavHostController? = null,
    onOpenNotificationTarget: (NotificationItem) -> Unit = {}
) {
    val user by sessionManager.user.collectAsState()
    val isVisitor by sessionManager.isVisitorMode.collectAsState()
    val store = remember { NotificationsStore() }
    val notifications by store.notifications.collectAsState()
    // Keyed on both the uid and the visitor flag. Any change stops the previous observation, and a
    // visitor or a missing uid then observes nothing.
    DisposableEffect(user?.uid, isVisitor) {
        user?.uid?.takeUnless { isVisitor }?.let(store::observe)
        onDispose { store.stop() }
    }
    // Remembered across recompositions; gives day/month and time, such as 05/03 14:30.
    val format = remember { SimpleDateFormat("dd/MM HH:mm", Locale.FRENCH) }
    Column(Modifier.fillMaxSize()) {
        if (navController != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizationManager.localized("chat.retour"))
                }
                Text(localizationManager.localized("comm.notifications"), fontWeight = FontWeight.Bold)
            }
        }
        // A null user gets the same prompt as a visitor, and signOut is the path to sign-in.
        if (isVisitor || user == null) {
            Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(localizationManager.localized("notif.visitor_title"), fontWeight = FontWeight.Bold)
                Text(localizationManager.localized("notif.visitor_desc"))
                Button(onClick = { sessionManager.signOut() }) { Text(localizationManager.localized("settings.signin")) }
            }
            // Ends the Column content early, so neither the empty message nor the list is
            // composed.
            return@Column
        }
        // Shown above the list, which is still composed but has no items.
        if (notifications.isEmpty()) Text(localizationManager.localized("notif.none"), Modifier.padding(24.dp), color = Color.Gray)
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by notification id, so duplicate ids in the store's list make Compose throw.
            items(notifications.size, key = { notifications[it].id }) { index ->
                val item = notifications[index]
                Row(
                    Modifier.fillMaxWidth().clickable { store.markAsRead(item); onOpenNotificationTarget(item) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // Unread items are bold and drawn in the accent colour; read ones use
                        // normal weight and the default colour.
                        Text(item.title, fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.Bold, color = if (item.isRead) Color.Unspecified else KoloOrange)
                        Text(item.body, fontSize = 13.sp)
                        Text(format.format(item.createdAt), fontSize = 11.sp, color = Color.Gray)
                    }
                    // The icon button takes its own click, so deleting neither marks the item read
                    // nor opens its target.
                    IconButton(onClick = { store.delete(item) }) {
                        Icon(Icons.Filled.Delete, contentDescription = localizationManager.localized("chat.delete"))
                    }
                }
            }
        }
    }
}
