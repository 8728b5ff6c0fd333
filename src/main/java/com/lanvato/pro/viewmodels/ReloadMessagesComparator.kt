package com.lanvato.pro.viewmodels

import kotlin.comparisons.compareValues

class ReloadMessagesComparator<T> : Comparator<T> {
    /**
     * Orders messages by sentAtMs, oldest first; the cast throws for anything other than
     * ChatMessage.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as ChatMessage).sentAtMs, (b as ChatMessage).sentAtMs)
}
