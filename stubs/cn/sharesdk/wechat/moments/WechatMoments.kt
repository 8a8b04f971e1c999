// Plain stand-in for ShareSDK's WeChat Moments platform name.
package cn.sharesdk.wechat.moments

object WechatMoments {
    const val NAME = "WechatMoments"
}
