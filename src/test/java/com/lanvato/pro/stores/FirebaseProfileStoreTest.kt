package com.lanvato.pro.stores

import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.newEmail
import com.lanvato.pro.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

}
