/*
 * Keeps chat messages and per-conversation summaries in a local SQLite database with two tables,
 * messages and conversations. Every save is an insert-or-replace keyed on the id primary key, so
 * saving an existing id overwrites that row. Participants and reactions are stored as JSON text
 * and parsed back when messages are read. After messages change,
 * recomputeConversationAfterMessagesChanged reloads the thread and takes the preview and time from
 * its newest message. It keeps the stored peer and unread count. Any schema version change drops
 * all stored data.
 */
package com.lanvato.pro.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanvato.pro.viewmodels.ChatMessage
import com.lanvato.pro.viewmodels.ConversationSummary
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLiteOpenHelper creates or upgrades the database file lazily, the first time writableDatabase
 * or readableDatabase is read in one of the methods below.
 */
class MessagesDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "lanvato_messages.db"
        /**
         * Changing this number makes onUpgrade run on existing installs, which wipes both tables.
         */
        private const val DATABASE_VERSION = 2

        const val TABLE_MESSAGES = "messages"
        const val TABLE_CONVERSATIONS = "conversations"

        const val COL_ID = "id"
        const val COL_CONVERSATION_ID = "conversationId"
        const val COL_SENDER_ID = "senderId"
        const val COL_RECEIVER_ID = "receiverId"
        const val COL_PARTICIPANTS = "participants"
        const val COL_TEXT = "text"
        const val COL_KIND = "kind"
        const val COL_MEDIA_URL = "mediaUrl"
        const val COL_AUDIO_DURATION = "audioDurationSec"
        const val COL_REPLY_TO_ID = "replyToId"
        const val COL_REPLY_TO_TEXT = "replyToText"
        const val COL_REACTIONS = "reactions"
        const val COL_SENT_AT = "sentAtMs"
        const val COL_IS_READ = "isRead"

        /**
         * COL_CONV_ID and COL_ID share the column name "id" but belong to different tables, so
         * each must be used only with its own table.
         */
        const val COL_CONV_ID = "id"
        const val COL_CONV_PEER_ID = "peerId"
        const val COL_CONV_LAST_MSG = "lastMessage"
        const val COL_CONV_LAST_MSG_AT = "lastMessageAtMs"
        const val COL_CONV_UNREAD = "unreadCount"
    }

    /**
     * Runs only when the database file has no schema yet; the two indexes cover the conversationId
     * filter and the sentAtMs ordering used by getMessages.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createMessagesTable = """
            CREATE TABLE $TABLE_MESSAGES (
                $COL_ID TEXT PRIMARY KEY,
                $COL_CONVERSATION_ID TEXT NOT NULL,
                $COL_SENDER_ID TEXT NOT NULL,
                $COL_RECEIVER_ID TEXT NOT NULL,
                $COL_PARTICIPANTS TEXT NOT NULL,
                $COL_TEXT TEXT NOT NULL,
                $COL_KIND TEXT NOT NULL,
                $COL_MEDIA_URL TEXT,
                $COL_AUDIO_DURATION REAL,
                $COL_REPLY_TO_ID TEXT,
                $COL_REPLY_TO_TEXT TEXT,
                $COL_REACTIONS TEXT,
                $COL_SENT_AT INTEGER NOT NULL,
                $COL_IS_READ INTEGER NOT NULL
            )
        """.trimIndent()

        val createConversationsTable = """
            CREATE TABLE $TABLE_CONVERSATIONS (
                $COL_CONV_ID TEXT PRIMARY KEY,
                $COL_CONV_PEER_ID TEXT NOT NULL,
                $COL_CONV_LAST_MSG TEXT NOT NULL,
                $COL_CONV_LAST_MSG_AT INTEGER NOT NULL,
                $COL_CONV_UNREAD INTEGER NOT NULL
            )
        """.trimIndent()

        db.execSQL(createMessagesTable)
        db.execSQL(createConversationsTable)
        db.execSQL("CREATE INDEX idx_conversation_id ON $TABLE_MESSAGES($COL_CONVERSATION_ID)")
        db.execSQL("CREATE INDEX idx_sent_at ON $TABLE_MESSAGES($COL_SENT_AT)")
    }

    /**
     * Does not migrate: any version change discards every message and conversation, then onCreate
     * rebuilds empty tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_MESSAGES")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CONVERSATIONS")
        onCreate(db)
    }

    /**
     * Upserts one message: a row with the same id is replaced as a whole, so saving a received
     * message twice updates it rather than duplicating it.
     */
    fun saveMessage(msg: ChatMessage) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_ID, msg.id)
            put(COL_CONVERSATION_ID, msg.conversationId)
            put(COL_SENDER_ID, msg.senderId)
            put(COL_RECEIVER_ID, msg.receiverId)
            // The participant list is stored as a JSON array string, e.g. ["a","b"], and
            // getMessages parses it back in the same order.
            put(COL_PARTICIPANTS, JSONArray(msg.participants).toString())
            put(COL_TEXT, msg.text)
            put(COL_KIND, msg.kind)
            put(COL_MEDIA_URL, msg.mediaUrl)
            // A missing duration is written as SQL NULL, so getMessages can tell it apart from a
            // real 0.0 via isNull.
            if (msg.audioDurationSec != null) put(COL_AUDIO_DURATION, msg.audioDurationSec)
            else putNull(COL_AUDIO_DURATION)
            put(COL_REPLY_TO_ID, msg.replyToId)
            put(COL_REPLY_TO_TEXT, msg.replyToText)
            // Null and empty reactions both serialize to "{}", which getMessages turns back into
            // null; a map {u1 to "like"} becomes {"u1":"like"}.
            val reactionsJson = JSONObject().apply {
                msg.reactions?.forEach { (k, v) -> put(k, v) }
            }
            put(COL_REACTIONS, reactionsJson.toString())
            put(COL_SENT_AT, msg.sentAtMs)
            // The boolean is stored as 1 or 0; getMessages treats only 1 as read.
            put(COL_IS_READ, if (msg.isRead) 1 else 0)
        }
        db.insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Replacing the row rewrites all five columns, so callers must pass the current peerId and
     * unreadCount to keep them.
     */
    fun saveConversation(conv: ConversationSummary) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COL_CONV_ID, conv.id)
            put(COL_CONV_PEER_ID, conv.peerId)
            put(COL_CONV_LAST_MSG, conv.lastMessage)
            put(COL_CONV_LAST_MSG_AT, conv.lastMessageAtMs)
            put(COL_CONV_UNREAD, conv.unreadCount)
        }
        db.insertWithOnConflict(TABLE_CONVERSATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Only the id column is fetched; moveToFirst is true as soon as one matching row exists.
     */
    fun messageExists(messageId: String): Boolean {
        val db = readableDatabase
        val cursor = db.query(TABLE_MESSAGES, arrayOf(COL_ID),
            "$COL_ID = ?", arrayOf(messageId), null, null, null)
        val exists = cursor.moveToFirst()
        cursor.close()
        return exists
    }

    /**
     * Resets just the summary counter; the isRead flags of the messages are left as they are, and
     * an unknown id updates nothing.
     */
    fun clearUnread(conversationId: String) {
        val db = writableDatabase
        val values = ContentValues().apply { put(COL_CONV_UNREAD, 0) }
        db.update(TABLE_CONVERSATIONS, values, "$COL_CONV_ID = ?", arrayOf(conversationId))
    }

    /**
     * Returns the thread oldest first, or an empty list when no row matches; malformed
     * participants or reactions JSON makes the JSON parser throw.
     */
    fun getMessages(conversationId: String): List<ChatMessage> {
        val messages = mutableListOf<ChatMessage>()
        val db = readableDatabase
        val cursor = db.query(TABLE_MESSAGES, null, "$COL_CONVERSATION_ID = ?", arrayOf(conversationId), null, null, "$COL_SENT_AT ASC")

        while (cursor.moveToNext()) {
            val pStr = cursor.getString(cursor.getColumnIndexOrThrow(COL_PARTICIPANTS))
            val pArr = JSONArray(pStr)
            val participants = mutableListOf<String>()
            for (i in 0 until pArr.length()) participants.add(pArr.getString(i))

            val rStr = cursor.getString(cursor.getColumnIndexOrThrow(COL_REACTIONS))
            val reactions = mutableMapOf<String, String>()
            // Parsing is skipped for null, blank or "{}", leaving the map empty, which is then
            // stored in ChatMessage as null.
            if (!rStr.isNullOrBlank() && rStr != "{}") {
                val rObj = JSONObject(rStr)
                val keys = rObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // getString on a non-string JSON value returns its string form, so every
                    // reaction comes back as text.
                    reactions[k] = rObj.getString(k)
                }
            }

            // Nullable columns are checked with isNull because getDouble returns 0.0 for NULL,
            // which would turn a missing duration into zero.
            val mediaUrlIdx = cursor.getColumnIndexOrThrow(COL_MEDIA_URL)
            val audioDurationIdx = cursor.getColumnIndexOrThrow(COL_AUDIO_DURATION)
            val replyToIdIdx = cursor.getColumnIndexOrThrow(COL_REPLY_TO_ID)
            val replyToTextIdx = cursor.getColumnIndexOrThrow(COL_REPLY_TO_TEXT)

            messages.add(
                ChatMessage(
                    id = cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)),
                    conversationId = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONVERSATION_ID)),
                    senderId = cursor.getString(cursor.getColumnIndexOrThrow(COL_SENDER_ID)),
                    receiverId = cursor.getString(cursor.getColumnIndexOrThrow(COL_RECEIVER_ID)),
                    participants = participants,
                    text = cursor.getString(cursor.getColumnIndexOrThrow(COL_TEXT)),
                    kind = cursor.getString(cursor.getColumnIndexOrThrow(COL_KIND)),
                    mediaUrl = if (cursor.isNull(mediaUrlIdx)) null else cursor.getString(mediaUrlIdx),
                    audioDurationSec = if (cursor.isNull(audioDurationIdx)) null else cursor.getDouble(audioDurationIdx),
                    replyToId = if (cursor.isNull(replyToIdIdx)) null else cursor.getString(replyToIdIdx),
                    replyToText = if (cursor.isNull(replyToTextIdx)) null else cursor.getString(replyToTextIdx),
                    reactions = if (reactions.isEmpty()) null else reactions,
                    sentAtMs = cursor.getLong(cursor.getColumnIndexOrThrow(COL_SENT_AT)),
                    isRead = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_READ)) == 1
                )
            )
        }
        cursor.close()
        return messages
    }

    /**
     * Newest activity first, by lastMessageAtMs descending.
     */
    fun getConversations(): List<ConversationSummary> {
        val list = mutableListOf<ConversationSummary>()
        val db = readableDatabase
        val cursor = db.query(TABLE_CONVERSATIONS, null, null, null, null, null, "$COL_CONV_LAST_MSG_AT DESC")
        while (cursor.moveToNext()) {
            list.add(
                ConversationSummary(
                    id = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONV_ID)),
                    peerId = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONV_PEER_ID)),
                    lastMessage = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONV_LAST_MSG)),
                    lastMessageAtMs = cursor.getLong(cursor.getColumnIndexOrThrow(COL_CONV_LAST_MSG_AT)),
                    unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONV_UNREAD))
                )
            )
        }
        cursor.close()
        return list
    }

    /**
     * Messages are removed before the summary row; both deletes are separate statements, each
     * affecting zero rows when the id is unknown.
     */
    fun deleteConversation(conversationId: String) {
        val db = writableDatabase
        db.delete(TABLE_MESSAGES, "$COL_CONVERSATION_ID = ?", arrayOf(conversationId))
        db.delete(TABLE_CONVERSATIONS, "$COL_CONV_ID = ?", arrayOf(conversationId))
    }

    /**
     * Leaves the conversations row untouched, so its preview may still show the deleted message
     * until recomputeConversationAfterMessagesChanged runs.
     */
    fun deleteMessageById(messageId: String) {
        val db = writableDatabase
        db.delete(TABLE_MESSAGES, "$COL_ID = ?", arrayOf(messageId))
    }

    /** Met à jour la ligne `conversations` pour refléter le dernier message restant (ou supprime le fil si vide). */
    fun recomputeConversationAfterMessagesChanged(conversationId: String, myUserId: String) {
        val db = writableDatabase
        // The whole thread is loaded through getMessages, oldest first, just to find its newest
        // message.
        val msgs = getMessages(conversationId)
        if (msgs.isEmpty()) {
            db.delete(TABLE_CONVERSATIONS, "$COL_CONV_ID = ?", arrayOf(conversationId))
            return
        }
        // Because msgs is sorted by sentAtMs ascending, maxByOrNull returns the first of any
        // messages sharing the greatest timestamp.
        val last = msgs.maxByOrNull { it.sentAtMs } ?: return
        // Preview rule: kind "voice" gives "Message vocal", "image" gives "Photo", anything else
        // uses the text, or "…" when the text is empty or only whitespace.
        val preview = when (last.kind) {
            "voice" -> "Message vocal"
            "image" -> "Photo"
            else -> last.text.ifBlank { "…" }
        }
        // These defaults apply when the thread has messages but no summary row yet, so unread
        // starts at 0.
        var peerId = ""
        var unread = 0
        val cursor = db.query(
            TABLE_CONVERSATIONS,
            arrayOf(COL_CONV_PEER_ID, COL_CONV_UNREAD),
            "$COL_CONV_ID = ?",
            arrayOf(conversationId),
            null,
            null,
            null
        )
        if (cursor.moveToFirst()) {
            peerId = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONV_PEER_ID))
            unread = cursor.getInt(cursor.getColumnIndexOrThrow(COL_CONV_UNREAD))
        }
        cursor.close()
        // If there is no conversation row yet, or its peerId is blank, the other side of the latest
        // message becomes the peer: its receiver when the local user sent it, else its sender.
        if (peerId.isBlank()) peerId = if (last.senderId == myUserId) last.receiverId else last.senderId
        // The summary is rewritten with the stored unread count carried over, not recounted from
        // the messages' isRead flags; e.g. unread 3 stays 3.
        saveConversation(
            ConversationSummary(
                id = conversationId,
                peerId = peerId,
                lastMessage = preview,
                lastMessageAtMs = last.sentAtMs,
                unreadCount = unread
            )
        )
    }

    /**
     * Empties both tables row by row but keeps the schema and indexes, so the helper stays usable
     * without onCreate running again.
     */
    fun clearAll() {
        val db = writableDatabase
        db.delete(TABLE_MESSAGES, null, null)
        db.delete(TABLE_CONVERSATIONS, null, null)
    }
}
