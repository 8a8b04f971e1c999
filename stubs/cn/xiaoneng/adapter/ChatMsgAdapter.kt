// Plain stand-in for the Xiaoneng chat SDK's cn.xiaoneng.adapter.ChatMsgAdapter: only its static
// user icon, which the app clears on log-out.
package cn.xiaoneng.adapter

import android.graphics.Bitmap

object ChatMsgAdapter {
    @JvmStatic
    var icon: Bitmap? = null
}
