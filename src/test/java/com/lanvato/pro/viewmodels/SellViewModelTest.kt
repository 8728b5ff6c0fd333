package com.lanvato.pro.viewmodels

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SellViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val vm = SellViewModel()

    @Test
    fun publishesAListingWithOnePhoto() {
        val seller = signIn().uid
        vm.title.value = "Chaise en bois"
        vm.price.value = "25"
        vm.selectedImages.add(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        vm.publishProduct(seller, context)
        awaitUntil("published") { vm.isPublished.value }

        val doc = FirebaseFirestore.getInstance().collection("products").whereEqualTo("sellerId", seller)
            .get().result.documents.single()
        assertEquals("Chaise en bois", doc.getString("title"))
        assertEquals(25.0, doc.getDouble("price")!!, 0.0)
        val photo = (doc.get("imageUrls") as List<*>).single() as String
        assertTrue(File(android.net.Uri.parse(photo).path!!).isFile)
        assertEquals("", vm.title.value)
    }

}
