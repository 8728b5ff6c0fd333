/*
 * Renders a listing into a shareable PNG and sends it on. generateShareImage paints a 1080×1350
 * bitmap in the ShareTheme found by id, writes it to cacheDir/shares and returns a FileProvider
 * content Uri. shareImage and saveImageToGallery then take that Uri, one to the system chooser and
 * the other into MediaStore. The file name depends only on the product id, so each new generation
 * overwrites the previous one for that product.
 */
package com.lanvato.pro.ui.home

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.lanvato.pro.models.Product
import com.lanvato.pro.ui.theme.KoloNavy
import com.lanvato.pro.ui.theme.KoloOrange
import com.lanvato.pro.ui.theme.OffWhiteOrange
import java.io.File

/** The looks a product's share image can take. */
val shareThemes = listOf(
    ShareTheme(0, "LanvaTo", listOf(KoloOrange, KoloNavy), Color.White),
    ShareTheme(1, "Nuit", listOf(KoloNavy, Color.Black), Color.White),
    ShareTheme(2, "Clair", listOf(Color.White, OffWhiteOrange), KoloNavy)
)

/**
 * Draws the share image of a listing (its photo, title, price, seller and link) in the theme,
 * writes it under the cache's shares/ folder and answers its content Uri; null when it can't.
 */
fun generateShareImage(
    context: Context,
    themeId: Int,
    product: Product,
    sellerDisplayName: String,
    sellerProfileImageUrl: String?,
    productBitmap: Bitmap?,
    sellerBitmap: Bitmap?
): Uri? = runCatching {
    // An unknown id falls back to the first theme: themeId 7 draws in the LanvaTo look.
    val theme = shareThemes.firstOrNull { it.id == themeId } ?: shareThemes.first()
    val width = 1080
    val height = 1350
    val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(image)
    val background = Paint().apply {
        // A vertical gradient runs from the first colour at y 0 to the last colour at the bottom
        // edge; any colours between them in the list are not used.
        shader = LinearGradient(0f, 0f, 0f, height.toFloat(), theme.colors.first().toArgb(), theme.colors.last().toArgb(), Shader.TileMode.CLAMP)
    }
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), background)
    // The whole photo is scaled into the 960×900 box from (60,60) to (1020,960) and stretched to
    // fill it, without keeping its proportions.
    productBitmap?.let { canvas.drawBitmap(it, null, Rect(60, 60, width - 60, 960), null) }
    sellerBitmap?.let { canvas.drawBitmap(it, null, Rect(60, 1180, 160, 1280), null) }
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = theme.textColor.toArgb(); textSize = 64f; isFakeBoldText = true }
    // The title is cut at 28 characters with no ellipsis; drawText does not wrap.
    canvas.drawText(product.title.take(28), 60f, 1060f, text)
    text.textSize = 56f
    // toInt drops any fraction, so a price of 12.99 is drawn as 12.
    canvas.drawText("${product.price.toInt()} ${product.currency}", 60f, 1140f, text)
    text.textSize = 40f
    text.isFakeBoldText = false
    // The avatar ends at x 160, so the name starts at 180 beside it, or at the 60 margin when
    // there is no avatar.
    canvas.drawText(sellerDisplayName, if (sellerBitmap != null) 180f else 60f, 1240f, text)
    canvas.drawText("lanvato://product/${product.id}", 60f, 1310f, text)
    val file = File(File(context.cacheDir, "shares").apply { mkdirs() }, "product-${product.id}.png")
    // PNG is lossless and ignores the quality value; use closes the stream even when compress
    // throws.
    file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must name a FileProvider whose paths cover cache/shares. If it does not,
    // getUriForFile throws and runCatching turns the whole call into null.
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}.getOrNull()

/** Hands the image to the system's share sheet. */
fun shareImage(context: Context, uri: Uri) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content Uri, which it could not open otherwise.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the chooser.
    context.startActivity(Intent.createChooser(send, "Partager").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Copies the image into the device's Pictures/LanvaTo album. */
fun saveImageToGallery(context: Context, uri: Uri) {
    val saved = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "lanvato-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH exists from Android 10 (Q) onward; older versions get no album folder
            // from this code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/LanvaTo")
        }
        // A null insert becomes an exception. That failure and every later one, including the !!
        // on a null stream, ends as saved being false.
        val target = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("no gallery")
        context.contentResolver.openInputStream(uri).use { input ->
            context.contentResolver.openOutputStream(target).use { output -> input!!.copyTo(output!!) }
        }
    }.isSuccess
    Toast.makeText(context, if (saved) "Image enregistrée." else "Enregistrement impossible.", Toast.LENGTH_SHORT).show()
}
