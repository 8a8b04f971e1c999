// Replaces Matisse (com.zhihu.matisse.Matisse and its SelectionCreator) with the system image picker: forResult starts
// ACTION_GET_CONTENT for images with the caller's request code, and obtainResult / obtainPathResult
// read the picked images back from the result Intent.
package com.zhihu.matisse

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import com.blankj.utilcode.util.Utils
import com.zhihu.matisse.engine.ImageEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import java.io.File

class Matisse private constructor(private val activity: Activity, private val fragment: Fragment?) {

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator = SelectionCreator(this, mimeTypes)

    internal fun start(intent: Intent, requestCode: Int) {
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        @JvmStatic
        fun from(activity: Activity) = Matisse(activity, null)

        @JvmStatic
        fun from(fragment: Fragment) = Matisse(fragment.requireActivity(), fragment)

        /** The picked images' Uris: the Intent's clipData (several) or its data (one). */
        @JvmStatic
        fun obtainResult(data: Intent?): List<Uri> {
            if (data == null) return emptyList()
            val clip = data.clipData
            if (clip != null) return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
            return listOfNotNull(data.data)
        }

        /** The picked images as file paths: file Uris directly, content Uris through their _data
         *  column or else by copying them into the cache directory. */
        @JvmStatic
        fun obtainPathResult(data: Intent?): List<String> = obtainResult(data).mapNotNull { toPath(it) }

        private fun toPath(uri: Uri): String? {
            if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
            val app = Utils.getApp()
            val resolver = app.contentResolver
            try {
                resolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { c ->
                    val column = c.getColumnIndex(MediaStore.Images.Media.DATA)
                    if (column >= 0 && c.moveToFirst()) {
                        val path = c.getString(column)
                        if (path != null && File(path).canRead()) return path
                    }
                }
            } catch (e: Exception) {
                // no _data column: copy below
            }
            return try {
                val name = (uri.lastPathSegment ?: "image").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
                val out = File(app.cacheDir, "picked_${System.currentTimeMillis()}_$name")
                resolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } } ?: return null
                out.absolutePath
            } catch (e: Exception) {
                null
            }
        }
    }
}

/** The picker's settings; only the count decides anything (several images allowed or one). */
class SelectionCreator internal constructor(private val matisse: Matisse, private val mimeTypes: Set<MimeType>) {
    private var maxSelectable = 1

    fun countable(countable: Boolean) = this

    fun maxSelectable(maxSelectable: Int) = apply { this.maxSelectable = maxSelectable }

    fun restrictOrientation(orientation: Int) = this

    fun thumbnailScale(scale: Float) = this

    fun capture(enable: Boolean) = this

    fun captureStrategy(captureStrategy: CaptureStrategy) = this

    fun imageEngine(imageEngine: ImageEngine) = this

    fun forResult(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mimeTypeName }.toTypedArray())
        if (maxSelectable > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        matisse.start(intent, requestCode)
    }
}
