package com.zenlara.app.notifications.center

/**
 * Pure derivations for the notification center, kept pure so tests can call
 * them directly.
 */

/** The total unread count, summed over the per-group counts. */
fun sumUnreadAcrossGroups(unreadPerGroup: List<Long>): Long = unreadPerGroup.sum()

/**
 * Which family group has the most unread. Null when nothing is unread.
 */
fun topUnreadGroup(unreadPerGroup: List<Pair<String, Long>>): String? =
    unreadPerGroup.filter { it.second > 0 }.maxByOrNull { it.second }?.first
