// Replaces Luban (top.zibin.luban.Luban), an image compressor: each loaded image above the ignoreBy
// size (in KB) that the filter accepts is decoded with a sample size, scaled so its longer side is at
// most 1280 px, and written as JPEG into the target directory (or the cache directory). Work runs on
// a background thread; the listener is called on the main thread.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

class Luban private constructor(private val context: Context) {
    private val paths = ArrayList<String>()
    private var ignoreByKb = 100
    private var targetDir: String? = null
    private var filter: CompressionPredicate? = null
    private var listener: OnCompressListener? = null

    fun load(path: String) = apply { paths.add(path) }

    fun ignoreBy(sizeKb: Int) = apply { ignoreByKb = sizeKb }

    fun setTargetDir(dir: String) = apply { targetDir = dir }

    fun filter(predicate: CompressionPredicate) = apply { filter = predicate }

    fun setCompressListener(listener: OnCompressListener) = apply { this.listener = listener }

    fun launch() {
        val main = Handler(Looper.getMainLooper())
        for (path in paths) {
            main.post { listener?.onStart() }
            Thread {
                try {
                    val file = compress(path)
                    main.post { listener?.onSuccess(file) }
                } catch (e: Throwable) {
                    main.post { listener?.onError(e) }
                }
            }.start()
        }
    }

    private fun compress(path: String): File {
        val source = File(path)
        if (filter?.apply(path) == false || source.length() <= ignoreByKb * 1024L) return source
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image: $path")
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        while (longSide / (sample * 2) >= MAX_SIDE) sample *= 2
        var bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("cannot decode $path")
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale < 1f) {
            val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            if (scaled !== bitmap) bitmap.recycle()
            bitmap = scaled
        }
        val dir = File(targetDir ?: context.cacheDir.absolutePath).apply { mkdirs() }
        val out = File(dir, "luban_${System.currentTimeMillis()}_${(Math.random() * 1000).toInt()}.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 75, it) }
        bitmap.recycle()
        return out
    }

    companion object {
        private const val MAX_SIDE = 1280

        @JvmStatic
        fun with(context: Context) = Luban(context)
    }
}
