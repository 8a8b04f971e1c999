// Plain stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): WeChat sharing and sign-in are an
// outside service that can't be had here, so every platform reports failure (see Platform).
package cn.sharesdk.framework

object ShareSDK {
    @JvmStatic
    fun getPlatform(name: String): Platform = Platform(name)
}
