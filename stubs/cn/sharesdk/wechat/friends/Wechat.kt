// Plain stand-in for ShareSDK's WeChat (chat) platform name.
package cn.sharesdk.wechat.friends

object Wechat {
    const val NAME = "Wechat"
}
