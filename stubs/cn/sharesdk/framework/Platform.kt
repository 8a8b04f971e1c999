// Plain stand-in for ShareSDK's cn.sharesdk.framework.Platform: no WeChat client or service is here,
// so share() and showUser() answer through the listener's onError, never with a made-up success.
package cn.sharesdk.framework

import android.graphics.Bitmap

class Platform(val name: String) {
    var platformActionListener: PlatformActionListener? = null

    fun share(params: ShareParams) {
        platformActionListener?.onError(this, ACTION_SHARE, IllegalStateException("$name sharing is not available"))
    }

    fun showUser(account: String?) {
        platformActionListener?.onError(this, ACTION_USER_INFOR, IllegalStateException("$name sign-in is not available"))
    }

    /** What would be shared; both the property and the setter forms are used by the app. */
    class ShareParams {
        @JvmField var text: String? = null
        @JvmField var title: String? = null
        @JvmField var url: String? = null
        @JvmField var shareType: Int = 0
        var imageData: Bitmap? = null

        fun setText(text: String?) { this.text = text }
        fun setTitle(title: String?) { this.title = title }
        fun setUrl(url: String?) { this.url = url }
        fun setShareType(shareType: Int) { this.shareType = shareType }
    }

    companion object {
        const val SHARE_WEBPAGE = 4
        const val ACTION_SHARE = 9
        const val ACTION_USER_INFOR = 8
    }
}
