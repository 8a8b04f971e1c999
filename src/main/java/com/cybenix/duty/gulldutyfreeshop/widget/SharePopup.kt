/*
 * Shows a popup that offers two share targets, Wechat and WechatMoments, and sends the same
 * webpage link to either one through ShareSDK. onCreateContentView inflates the layout and stores
 * both option views, and the init block wires their clicks afterwards. Each click builds fresh
 * ShareParams, attaches the shared no-op platformActionListener, starts the share and closes the
 * popup without waiting for a result.
 */
package com.cybenix.duty.gulldutyfreeshop.widget

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager

import java.util.Date

import razerdp.basepopup.BasePopupWindow

class SharePopup(context: Context) : BasePopupWindow(context) {


    /**
     * Set in onCreateContentView; every later access depends on that call having run.
     */
    lateinit var rootView: View
    lateinit var wxShareView: LinearLayout
    lateinit var wxMomentShareView: LinearLayout
    lateinit var platformActionListener: PlatformActionListener
    var onFinishClickListener: OnClickFinishListener? = null

    /**
     * bindEvent sets click listeners on wxShareView and wxMomentShareView. Those views must
     * already be assigned by onCreateContentView, or the lateinit access throws.
     */
    init {
        bindEvent()
    }

    /**
     * Slides the content from offset 1f to 0f over 500 ms; the dismiss animation runs the same
     * path in reverse.
     */
    override fun onCreateShowAnimation(): Animation {
        return getTranslateVerticalAnimation(1f, 0f, 500)
    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0f, 1f, 500)
    }

    override fun onCreateContentView(): View {
        rootView = createPopupById(R.layout.share_dialog_layout)
        wxShareView = rootView.findViewById(R.id.llShareDialogWX)
        wxMomentShareView = rootView.findViewById(R.id.llShareDialogWXMoment)
        return rootView
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    private fun bindEvent() {
        // Share results are not handled
        platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
            }

            override fun onCancel(platform: Platform?, action: Int) {
            }
        }
        wxShareView.setOnClickListener {
            // A new ShareParams is built on each click, so no values carry over from an earlier
            // share.
            var platform: Platform = ShareSDK.getPlatform(Wechat.NAME)
            var shareParams = Platform.ShareParams()
            shareParams.setText("您的好友邀请您围观今日韩国各大免税店返点比例噢！")
            shareParams.setTitle("小蛙返点-今日最高返点")
            // Uses the user's promote_link when a user bean exists and the link is not null;
            // otherwise the fixed fallback address is shared.
            shareParams.setUrl(AppManager.getUserBean()?.promote_link ?: "www.promo-site.example")
//设置分享类型
            shareParams.setShareType(Platform.SHARE_WEBPAGE)
            platform.platformActionListener = platformActionListener
            platform.share(shareParams)
            // The popup closes as soon as share is called. Any outcome would reach only the empty
            // listener.
            dismiss()

        }
        wxMomentShareView.setOnClickListener {
            // Repeats the Wechat handler with the WechatMoments platform. The text, title and URL
            // are duplicated, so an edit to one handler must also be made in the other.
            var platform: Platform = ShareSDK.getPlatform(WechatMoments.NAME)
            var shareParams = Platform.ShareParams()
            shareParams.setText("您的好友邀请您围观今日韩国各大免税店返点比例噢！")
            shareParams.setTitle("小蛙返点-今日最高返点")
            shareParams.setUrl(AppManager.getUserBean()?.promote_link ?: "www.promo-site.example")
//设置分享类型
            shareParams.setShareType(Platform.SHARE_WEBPAGE)
            platform.platformActionListener = platformActionListener
            platform.share(shareParams)
            dismiss()

        }

    }

    interface OnClickFinishListener {
        fun finishClick(startDate: Date?, endDate: Date?)
    }
}
