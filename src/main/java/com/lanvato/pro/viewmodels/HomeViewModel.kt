package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.DocumentSnapshot
import com.lanvato.pro.models.ProductComment
import com.lanvato.pro.models.SellerPublicProfile

/** Ordre plat : racine puis ses réponses (indentation par [Int]). */
fun buildCommentDisplayOrder(comments: List<ProductComment>): List<Pair<ProductComment, Int>> {
    // Replies are grouped by parentId; a reply whose parent is not in the list never appears, and
    // nested replies beyond one level are dropped.
    val byParent = comments.groupBy { it.parentId }
    // Roots are comments with a null parentId, oldest first; an empty input yields an empty list.
    val roots = byParent[null]?.sortedBy { it.createdAtMs }.orEmpty()
    val out = mutableListOf<Pair<ProductComment, Int>>()
    roots.forEach { r ->
        out.add(r to 0)
        byParent[r.id]?.sortedBy { it.createdAtMs }?.forEach { rep ->
            out.add(rep to 1)
        }
    }
    return out
}

private fun DocumentSnapshot.toProductComment(): ProductComment {
    // Falls back from nickname to a shortened author id (ids over 8 characters become the first 6
    // plus an ellipsis), then to a generic label.
    val nickname = getString("authorNickname")?.takeIf { it.isNotBlank() }
        ?: getString("authorId")?.takeIf { it.isNotBlank() }?.let { uid ->
            if (uid.length > 8) "${uid.take(6)}…" else uid
        }
        ?: "Utilisateur"
    val photoUrl = getString("authorPhotoURL")?.takeIf { it.isNotBlank() }
    val likedBy = (get("likedBy") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
    val dislikedBy = (get("dislikedBy") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
    return ProductComment(
        id = id,
        authorId = getString("authorId").orEmpty(),
        authorNickname = nickname,
        authorPhotoUrl = photoUrl,
        text = getString("text").orEmpty(),
        createdAtMs = getTimestamp("createdAt")?.toDate()?.time ?: 0L,
        parentId = getString("parentId"),
        likedBy = likedBy,
        dislikedBy = dislikedBy
    )
}

fun DocumentSnapshot.toSellerPublicProfile(): SellerPublicProfile {
    // Only String entries count as followers; the count is the list size, not a stored total.
    val followers = (data?.get("followers") as? List<*>)?.filterIsInstance<String>().orEmpty()
    val rawData: Map<String, Any?> = data ?: emptyMap()
    return SellerPublicProfile(
        id = id,
        fullName = getString("fullName") ?: "Vendeur LanvaTo",
        nickname = getString("nickname") ?: getString("fullName") ?: "Vendeur",
        publicId = getString("publicId") ?: "",
        isCertified = getBoolean("isCertified") ?: false,
        credibilityScore = getDouble("credibilityScore") ?: 0.0,
        totalSales = (getLong("totalSales") ?: 0L).toInt(),
        followersCount = followers.size,
        photoUrl = getString("profilePhotoURL"),
        coverPhotoUrl = getString("coverPhotoURL"),
        presenceLabel = SellerPresenceFormatting.labelFromProfileData(rawData),
        status = getString("accountStatus") ?: getString("status") ?: "active"
    )
}
