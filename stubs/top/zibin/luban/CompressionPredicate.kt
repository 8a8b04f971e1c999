// Replaces Luban's top.zibin.luban.CompressionPredicate: false leaves that path uncompressed.
package top.zibin.luban

fun interface CompressionPredicate {
    fun apply(path: String): Boolean
}
