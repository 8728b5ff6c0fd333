package com.lanvato.pro.viewmodels

import androidx.test.core.app.ApplicationProvider
import com.lanvato.pro.addProduct
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val tag = UUID.randomUUID().toString().take(6)
    private lateinit var sellerUid: String
    private lateinit var productId: String
    private lateinit var vm: HomeViewModel

    @Before
    fun setUp() {
        LocalizationManager(ApplicationProvider.getApplicationContext())
        sellerUid = signIn(newEmail("seller")).uid
        setProfile(sellerUid, "nickname" to "Boutique $tag")
        productId = addProduct(sellerUid, "Radio $tag")
        addProduct(sellerUid, "Sold $tag", status = "sold")
        signIn(newEmail("buyer"))
        vm = HomeViewModel()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.discoverProducts.collect {} }
        awaitUntil("feed") { vm.discoverProducts.value.any { it.id == productId } }
    }

    private val product get() = vm.discoverProducts.value.first { it.id == productId }

    @Test
    fun discoverListsActiveListingsWithTheSellersNickname() {
        assertTrue(vm.discoverProducts.value.none { it.title == "Sold $tag" })
        awaitUntil("seller name") { vm.sellerDisplayName(sellerUid) == "Boutique $tag" }
    }

    @Test
    fun postsACommentAndAReplyButNoReplyToAReply() {
        val me = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!.uid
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
        awaitUntil("refusal") { vm.actionError.value != null }
        assertEquals("Impossible de répondre à une réponse.", vm.actionError.value)
        assertEquals(2, vm.comments.value.size)
    }
}
