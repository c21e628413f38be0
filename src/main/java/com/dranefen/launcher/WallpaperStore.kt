package com.dranefen.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

// Holds the custom background photo in app-private storage (filesDir) and
// downsamples on import to roughly 1.5x the larger screen side.
object WallpaperStore {
    /**
     * Single fixed path shared by hasPhoto, load and delete, so each successful save replaces the
     * previous photo.
     */
    fun file(c: Context) = File(c.filesDir, "wallpaper.jpg")

    fun hasPhoto(c: Context) = file(c).exists()

    // Decode the picked image small, apply its EXIF rotation, save as jpg.
    fun save(c: Context, uri: Uri): Boolean = runCatching {
        // bounds first
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        c.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }
        // The target is 1.5x the longer screen side, e.g. a 1080x2400 display gives 3600.
        val target = (maxOf(c.resources.displayMetrics.widthPixels, c.resources.displayMetrics.heightPixels)) * 3 / 2
        var sample = 1
        // Doubles the sample while the halved size still reaches target: an 8000px side with
        // target 3600 goes 8000/2=4000 (double), then 8000/4=2000 (stop), so sample is 2.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= target) sample *= 2
        // A fresh stream is needed because the bounds pass consumed the first; a null decode
        // returns false from save.
        var bmp = c.contentResolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return false

        // respect EXIF orientation so portrait photos aren't sideways
        val rot = runCatching {
            // A third stream is read for EXIF, and any failure here only means no rotation.
            c.contentResolver.openInputStream(uri)!!.use { ins ->
                when (ExifInterface(ins).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrDefault(0f)
        if (rot != 0f) {
            val m = Matrix().apply { postRotate(rot) }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        // Any exception in the steps above makes save return false instead of throwing.
        FileOutputStream(file(c)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        true
    }.getOrDefault(false)

    /**
     * A file that fails to decode yields null, the same as having no file.
     */
    fun load(c: Context): Bitmap? =
        if (hasPhoto(c)) runCatching { BitmapFactory.decodeFile(file(c).path) }.getOrNull() else null

    fun delete(c: Context) { file(c).delete() }
}
