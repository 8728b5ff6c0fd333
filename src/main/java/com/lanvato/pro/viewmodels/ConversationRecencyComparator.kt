package com.lanvato.pro.viewmodels

/** Most recently active conversation first (sortedByDescending equivalent). */
class ConversationRecencyComparator : Comparator<ConversationSummary> {
    /**
     * Arguments are swapped so larger timestamps sort first.
     */
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int =
        compareValues(b.lastMessageAtMs, a.lastMessageAtMs)
}
