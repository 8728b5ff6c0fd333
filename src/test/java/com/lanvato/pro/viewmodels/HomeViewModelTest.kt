/*
 * Drives HomeViewModel against the in-process Firebase to check comment threads on a product. A
 * comment copies its author's profile nickname and photo, and a reply to it is stored. A reply to
 * that reply is refused with an error, and nothing more is written.
 */
package com.lanvato.pro.viewmodels

import androidx.test.core.app.ApplicationProvider
import com.lanvato.pro.addProduct
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private lateinit var productId: String
    private lateinit var vm: HomeViewModel

    @Before
    fun setUp() {
        LocalizationManager(ApplicationProvider.getApplicationContext())
        // A seller account owns the product, then a separate buyer signs in, so every comment
        // below is posted by the buyer.
        productId = addProduct(signIn(newEmail("seller")).uid, "Radio")
        signIn(newEmail("buyer"))
        vm = HomeViewModel()
    }

    @Test
    fun postsACommentAndAReplyButNoReplyToAReply() {
        val me = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!.uid
        // The profile is written before posting because the comment's author nickname and photo
        // URL are expected to match these values.
        setProfile(me, "nickname" to "Kiki", "profilePhotoURL" to "file:///kiki.jpg")
        vm.observeComments(productId)
        vm.postComment(productId, "Encore disponible ?")
        awaitUntil("comment") { vm.comments.value.size == 1 }
        val comment = vm.comments.value.single()
        assertEquals("Kiki", comment.authorNickname)
        assertEquals("file:///kiki.jpg", comment.authorPhotoUrl)

        vm.postComment(productId, "Oui", parentId = comment.id)
        awaitUntil("reply") { vm.comments.value.any { it.parentId == comment.id } }
        val reply = vm.comments.value.first { it.parentId == comment.id }
        vm.postComment(productId, "Merci", parentId = reply.id)
        // The refusal is reported through actionError, so the test waits for it to become non-null
        // before checking it.
        awaitUntil("refusal") { vm.actionError.value != null }
        assertEquals("Impossible de répondre à une réponse.", vm.actionError.value)
        // Two means the first comment and its reply; the reply to the reply added nothing.
        assertEquals(2, vm.comments.value.size)
    }
}
