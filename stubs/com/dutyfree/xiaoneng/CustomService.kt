// Plain stand-in for the Xiaoneng customer-service chat wrapper (com.dutyfree.xiaoneng.CustomService):
// the chat service can't be had, so it keeps the log-in state (member or tourist) and startChat opens
// the chat screen the app names, with the title in the Intent extra "title".
package com.dutyfree.xiaoneng

import android.app.Activity
import android.content.Context
import android.content.Intent
import cn.xiaoneng.coreapi.ChatParamsBody

class CustomService private constructor() {
    var userId: String? = null
        private set
    var userName: String? = null
        private set

    fun login(userId: String, userName: String) {
        this.userId = userId
        this.userName = userName
    }

    fun touristLogin() {
        userId = null
        userName = null
    }

    fun loginOut() {
        userId = null
        userName = null
    }

    fun startChat(context: Context?, settingId: String, title: String, params: ChatParamsBody, chatActivity: Class<*>) {
        if (context == null) return
        val intent = Intent(context, chatActivity).putExtra(EXTRA_TITLE, title)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        const val EXTRA_TITLE = "title"
        private val instance = CustomService()

        @JvmStatic
        fun getInstance() = instance
    }
}
