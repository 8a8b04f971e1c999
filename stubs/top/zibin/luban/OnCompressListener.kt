// Replaces Luban's top.zibin.luban.OnCompressListener (called on the main thread).
package top.zibin.luban

import java.io.File

interface OnCompressListener {
    fun onStart()

    fun onSuccess(file: File)

    fun onError(e: Throwable)
}
