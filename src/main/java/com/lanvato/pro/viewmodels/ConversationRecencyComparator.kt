package com.lanvato.pro.viewmodels

/** Most recently active conversation first (sortedByDescending equivalent). */
class ConversationRecencyComparator<T> : Comparator<Any?> {
    /**
     * Arguments are swapped so larger timestamps sort first; non-ConversationSummary items throw
     * ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((b as ConversationSummary).lastMessageAtMs, (a as ConversationSummary).lastMessageAtMs)
}
