package com.lanvato.pro.viewmodels

class ReloadMessagesComparator : Comparator<ChatMessage> {
    /**
     * Orders messages by sentAtMs, oldest first.
     */
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.sentAtMs, b.sentAtMs)
}
