/*
 * Drives chat from MessagesViewModel's state flows. RealtimeMessagesPane starts the model for the
 * current user, then shows either the conversation list or the open thread, depending on whether a
 * conversation is selected. Picking a row selects one, and the thread's back button clears it. The
 * list filters by display name and confirms each deletion in a dialog. The thread collects
 * messages, draft, reply target, block state, errors and upload progress, and routes photo
 * picking, voice recording, reactions and replies back to the model, which holds the draft and
 * performs every send.
 */
package com.lanvato.pro.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.ui.theme.KoloOrange
import com.lanvato.pro.viewmodels.ChatMessage
import com.lanvato.pro.viewmodels.ConversationSummary
import com.lanvato.pro.viewmodels.HomeViewModel
import com.lanvato.pro.viewmodels.MessagesViewModel

/**
 * These are offered in this order in the long-press dialog, and the chosen emoji is passed
 * unchanged to toggleReaction.
 */
private val REACTIONS = listOf("❤️", "👍", "😂", "😮", "😢")

/**
 * The conversations of the signed-in user (searchable, with unread counts, names and photos), and
 * the open conversation: messages with replies and reactions, the peer's status, text, photo and
 * voice sending, and blocking, reporting and deleting.
 */
@Composable
fun RealtimeMessagesPane(
    vm: MessagesViewModel,
    currentUser: FirebaseUser?,
    isVisitorEnabled: Boolean,
    homeViewModel: HomeViewModel,
    sessionManager: SessionManager,
    localizationManager: LocalizationManager
) {
    // Keyed on the uid, so start runs again when the user signs in, signs out (null) or switches
    // account, rather than on every recomposition.
    LaunchedEffect(currentUser?.uid) { vm.start(currentUser?.uid) }
    val selected by vm.selectedConversation.collectAsState()
    val conversation = selected
    // A non-null selection shows its thread, and clearing it brings the list back. With no
    // signed-in user, the thread receives an empty own id.
    if (conversation == null) ConversationList(vm, localizationManager)
    else ConversationThread(vm, conversation, currentUser?.uid.orEmpty(), localizationManager)
}

@Composable
private fun ConversationList(vm: MessagesViewModel, localizationManager: LocalizationManager) {
    val conversations by vm.conversations.collectAsState()
    val peers by vm.peerDirectory.collectAsState()
    // The search text is held here rather than in the model, so it resets when the list leaves
    // composition.
    val search = remember { mutableStateOf("") }
    var toDelete by remember { mutableStateOf<ConversationSummary?>(null) }
    // Matching is case-insensitive and uses the display name, not message text: "ami" keeps a peer
    // named "Amina". A blank search keeps every conversation.
    val shown = conversations.filter { search.value.isBlank() || vm.displayName(it.peerId).contains(search.value, ignoreCase = true) }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        OutlinedTextField(
            value = search.value,
            onValueChange = DraftChangeHandler(search),
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(localizationManager.localized("chat.search_placeholder")) },
            trailingIcon = {
                if (search.value.isNotEmpty()) IconButton(onClick = ClearConversationSearchAction(search)) { ClearSearchIcon(localizationManager)() }
            },
            singleLine = true
        )
        // The empty notice checks the unfiltered list, so a search with no matches shows an empty
        // list without this notice.
        if (conversations.isEmpty()) {
            Text(localizationManager.localized("chat.no_conversations"), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 24.dp))
            Text(localizationManager.localized("chat.no_conversations_desc"), color = Color.Gray)
        }
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
            items(shown.size, key = { shown[it].id }) { index ->
                val item = shown[index]
                Row(
                    Modifier.fillMaxWidth().combinedClickableCompat(onClick = SelectConversationAction(vm, item)).padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A peer missing from the directory gives a null model, so only the light gray
                    // circle shows.
                    AsyncImage(
                        model = peers[item.peerId]?.photoUrl,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.LightGray),
                        contentScale = ContentScale.Crop
                    )
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                        Text(vm.displayName(item.peerId), fontWeight = FontWeight.SemiBold)
                        Text(item.lastMessage, maxLines = 1, color = Color.Gray, fontSize = 13.sp)
                    }
                    if (item.unreadCount > 0) {
                        // The format receives the count plus "s" only when the count is above one.
                        // For example, 3 fills in 3 and "s", and 1 fills in 1 and an empty string.
                        Badge { Text(String.format(localizationManager.localized("chat.unread_count"), item.unreadCount, if (item.unreadCount > 1) "s" else "")) }
                    }
                    // The lambda given here assigns toDelete, the state that shows the
                    // confirmation dialog at the end of this function.
                    IconButton(onClick = DeleteConversationAction({ toDelete = it }, item)) {
                        Icon(Icons.Filled.Delete, contentDescription = localizationManager.localized("chat.delete_conversation"))
                    }
                }
            }
        }
    }
    // Confirming deletes the conversation and then clears toDelete. Cancelling or dismissing only
    // clears it.
    toDelete?.let { conversation ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text(localizationManager.localized("chat.delete_conversation")) },
            text = { Text(vm.displayName(conversation.peerId)) },
            confirmButton = { TextButton(onClick = { vm.deleteConversation(conversation); toDelete = null }) { Text(localizationManager.localized("chat.delete")) } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text(localizationManager.localized("common.cancel")) } }
        )
    }
}

/**
 * Keeps the opt-in for the experimental combinedClickable in one place. Without onLongClick, a
 * long press does nothing extra.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onClick: () -> Unit, onLongClick: (() -> Unit)? = null) =
    combinedClickable(onClick = onClick, onLongClick = onLongClick)

@Composable
private fun ConversationThread(vm: MessagesViewModel, conversation: ConversationSummary, me: String, localizationManager: LocalizationManager) {
    val context = LocalContext.current
    val messages by vm.messages.collectAsState()
    val draft by vm.draftMessage.collectAsState()
    val replyingTo by vm.replyingTo.collectAsState()
    val status by vm.peerStatusText.collectAsState()
    val blocked by vm.isThreadBlocked.collectAsState()
    val blockNotice by vm.threadBlockNotice.collectAsState()
    val canUnblock by vm.canUnblockThread.collectAsState()
    val sendError by vm.sendError.collectAsState()
    val notice by vm.infoNotice.collectAsState()
    val progress by vm.mediaUploadProgress.collectAsState()
    var menuOpen by remember { mutableStateOf(false) }
    var reactingTo by remember { mutableStateOf<ChatMessage?>(null) }
    // Remembered so the same recorder survives recompositions. Its isRecording flag decides both
    // what the mic button does and which icon it shows.
    val recorder = remember { AndroidVoiceRecorder(context) }
    // A cancelled pick gives a null uri and does nothing. A read that throws or opens no stream
    // gives null bytes and an error. Otherwise the whole file is read into memory and sent as
    // bytes.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val bytes = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use { input -> input.readBytes() } }.getOrNull() }
        if (bytes != null) vm.sendImageMessage(bytes) else if (uri != null) vm.showSendError(localizationManager.localized("chat.error_read_image"))
    }
    // Only a refusal is reported. After a grant nothing starts, so the user taps the mic again to
    // record.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) vm.showSendError(localizationManager.localized("chat.mic_permission_desc"))
    }
    val peerName = vm.displayName(conversation.peerId)
    // The thread shows its newest message when it opens and when one arrives.
    val listState = rememberLazyListState()
    // Keyed on the last message's id, so changes such as new reactions leave the scroll alone,
    // while a new last message jumps there without animation.
    LaunchedEffect(messages.lastOrNull()?.id) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = vm::clearConversation) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = localizationManager.localized("chat.retour"))
            }
            Column(Modifier.weight(1f)) {
                Text(peerName, fontWeight = FontWeight.Bold)
                if (status.isNotBlank()) Text(status, fontSize = 12.sp, color = Color.Gray)
            }
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, contentDescription = localizationManager.localized("chat.actions")) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // canUnblock chooses between the unblock and block entries, and report and
                    // delete are always offered. Deleting from this menu has no confirmation,
                    // unlike the list.
                    if (canUnblock) DropdownMenuItem(text = { Text(localizationManager.localized("chat.unblock")) }, onClick = { menuOpen = false; vm.unblockUser(conversation.peerId) })
                    else DropdownMenuItem(text = { Text(localizationManager.localized("chat.block")) }, onClick = { menuOpen = false; vm.blockUser(conversation.peerId) })
                    DropdownMenuItem(text = { Text(localizationManager.localized("chat.report")) }, onClick = { menuOpen = false; vm.reportUser(conversation.peerId) })
                    DropdownMenuItem(text = { Text(localizationManager.localized("chat.delete_conversation")) }, onClick = { menuOpen = false; vm.deleteConversation(conversation) })
                }
            }
        }
        Text(localizationManager.localized("chat.mobile_money_warning"), fontSize = 11.sp, color = Color.Gray, modifier = Modifier.padding(horizontal = 12.dp))
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(messages.size, key = { messages[it].id }) { index ->
                val message = messages[index]
                // Own messages (sender equals me) align to the end in the tinted orange bubble,
                // and the peer's align to the start on the surface variant color.
                val mine = message.senderId == me
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                    // Bubbles are capped at 280 dp wide. The empty onClick is there because
                    // combinedClickable takes one. A long press opens the reaction and reply
                    // dialog for this message.
                    Column(
                        Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(14.dp))
                            .background(if (mine) KoloOrange.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant)
                            .combinedClickableCompat(onClick = {}, onLongClick = { reactingTo = message })
                            .padding(10.dp)
                    ) {
                        message.replyToText?.let { Text("↪ $it", fontSize = 11.sp, color = Color.Gray) }
                        // Kind is matched as a string: "image" and "voice" get media views, and
                        // any other value shows the text. A voice duration of 3.7 shows as "3 s",
                        // and a missing one as "0 s".
                        when (message.kind) {
                            "image" -> AsyncImage(message.mediaUrl, contentDescription = localizationManager.localized("chat.photo"), modifier = Modifier.size(180.dp), contentScale = ContentScale.Crop)
                            "voice" -> Text("🎤 ${localizationManager.localized("chat.vocal")} ${message.audioDurationSec?.toInt() ?: 0} s")
                            else -> Text(message.text)
                        }
                        // Reaction values are concatenated without separators in the map's own
                        // order, and a null or empty map shows nothing.
                        message.reactions?.values?.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(""), fontSize = 12.sp) }
                    }
                }
            }
        }
        // The model's block notice is preferred, and a blank one falls back to the generic
        // localized text. Below it only one of send error and info notice shows, with the error
        // first and in red.
        if (blocked) Text(blockNotice.ifBlank { localizationManager.localized("chat.blocked_notice") }, color = Color.Red, modifier = Modifier.padding(horizontal = 12.dp))
        (sendError ?: notice)?.let { Text(it, color = if (sendError != null) Color.Red else Color.Gray, modifier = Modifier.padding(horizontal = 12.dp)) }
        // Progress is a fraction, so 0.456 shows as "45 %", truncated rather than rounded.
        progress?.let { Text("${(it * 100).toInt()} %", modifier = Modifier.padding(horizontal = 12.dp)) }
        // While a reply target is set its text shows here, and clearing sets the model's target
        // back to null.
        replyingTo?.let { reply ->
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${localizationManager.localized("chat.reply")} : ${reply.text}", Modifier.weight(1f), maxLines = 1, fontSize = 12.sp)
                TextButton(onClick = { vm.setReplyingTo(null) }) { Text(localizationManager.localized("chat.effacer")) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickPhoto.launch("image/*") }) { Icon(Icons.Filled.Image, contentDescription = localizationManager.localized("chat.photo")) }
            IconButton(onClick = {
                when {
                    // Order matters. A running recording is stopped first, and a null result from
                    // stopAndSave is reported as too short. Only when idle is the permission
                    // checked, and start is tried only once permission is granted, with a false
                    // return reported.
                    recorder.isRecording -> recorder.stopAndSave()?.let { vm.sendVoiceMessage(it.uri, it.durationSec) }
                        ?: vm.showSendError(localizationManager.localized("chat.error_vocal_too_short"))
                    // A missing permission only launches the request, so recording does not start
                    // in the same tap.
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ->
                        askMic.launch(Manifest.permission.RECORD_AUDIO)
                    !recorder.start() -> vm.showSendError(localizationManager.localized("chat.error_start_vocal"))
                }
            }) {
                Icon(if (recorder.isRecording) Icons.Filled.Stop else Icons.Filled.Mic, contentDescription = localizationManager.localized("chat.vocal"))
            }
            // The model owns the draft: each keystroke goes to setDraftMessage, and the field
            // shows the collected value.
            OutlinedTextField(
                value = draft,
                onValueChange = vm::setDraftMessage,
                modifier = Modifier.weight(1f),
                placeholder = { Text(localizationManager.localized(if (recorder.isRecording) "chat.recording" else "chat.message_placeholder")) }
            )
            IconButton(onClick = vm::sendMessage) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = localizationManager.localized("common.send")) }
        }
    }
    // In the long-press dialog, each emoji toggles that reaction on the message and closes the
    // dialog. The confirm button instead makes the message the reply target.
    reactingTo?.let { message ->
        AlertDialog(
            onDismissRequest = { reactingTo = null },
            title = { Text(localizationManager.localized("chat.actions")) },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    REACTIONS.forEach { emoji ->
                        TextButton(onClick = { vm.toggleReaction(message.id, emoji); reactingTo = null }) { Text(emoji, fontSize = 20.sp) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { vm.setReplyingTo(message); reactingTo = null }) { Text(localizationManager.localized("chat.reply")) } }
        )
    }
}
