/*
 * Builds display lists from uid lists in their given order, labelling each uid from labelByUid and
 * falling back to the raw uid.
 */
package com.lanvato.pro.stores

internal fun FirebaseProfileStore.applyRelationshipDisplays(
    followers: List<String>,
    following: List<String>,
    blocked: List<String>,
    labelByUid: Map<String, String>,
) {
    _followersDisplay.value = followers.map { id ->
        FollowerDisplayRow(id, labelByUid[id] ?: id)
    }
    _followingDisplay.value = following.map { id ->
        FollowerDisplayRow(id, labelByUid[id] ?: id)
    }
    _blockedDisplayRows.value = blocked.map { id ->
        BlockedDisplayRow(id, labelByUid[id] ?: id)
    }
    // Blocked uids are also published as plain label strings beside the rows.
    _blockedDisplay.value = blocked.map { labelByUid[it] ?: it }
}
