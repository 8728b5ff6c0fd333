package com.lanvato.pro.stores

import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.newEmail
import com.lanvato.pro.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FirebaseProfileStoreTest {
    private fun observed(user: FirebaseUser) = FirebaseProfileStore().apply {
        observeProfile(user, isVisitorMode = false)
        awaitUntil("profile created") { profile.value.publicId != null }
    }

    @Test
    fun aNewProfileIsCreatedAndTheNewNicknameIsSeen() {
        val store = observed(signIn(newEmail("mami")))
        assertEquals(store.profile.value.publicId, store.profile.value.nickname?.lowercase())

        store.updateNickname("Mama Nzembo")
        awaitUntil("nickname") { store.profile.value.nickname == "Mama Nzembo" }
    }

    @Test
    fun setsAValidPublicIdAndRefusesATakenOrMalformedOne() {
        val suffix = UUID.randomUUID().toString().take(6)
        val other = observed(signIn())
        other.updatePublicId("@Taken.$suffix")
        awaitUntil("other's id") { other.profile.value.publicId == "taken.$suffix" }

        val store = observed(signIn())
        store.updatePublicId("shop_$suffix")
        awaitUntil("own id") { store.profile.value.publicId == "shop_$suffix" }
        store.updatePublicId("taken.$suffix")
        store.updatePublicId("a!")
        store.updateNickname("done")
        awaitUntil("later write") { store.profile.value.nickname == "done" }
        assertEquals("shop_$suffix", store.profile.value.publicId)
    }
}
