/*
 * The chat screen that CustomService.startChat opens. The customer-service chat can't be had here,
 * so the screen shows the title from the extra "title" and a note that the chat is not available.
 */
package com.cybenix.duty.gulldutyfreeshop.service

import android.os.Bundle
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_service_chat.*

class ServiceChatActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_chat)
        tbServiceChat.setTitle(intent.getStringExtra("title") ?: "在线客服")
        tbServiceChat.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
    }
}
