/*
 * Carries one message for the list and detail screens, with fields named as the payload's keys.
 * The list adapter picks a row layout from getItemType, and the detail screen shows content_array
 * as the message body.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.message

import android.text.TextUtils

import com.chad.library.adapter.base.entity.MultiItemEntity

class MessageBean : MultiItemEntity{

    /**
     * A null or empty image gives type 0, the layout without a cover; any other string gives type
     * 1.
     */
    override fun getItemType(): Int {
        return if (TextUtils.isEmpty(image)) 0 else 1
    }

    var title: String?                = null
    var subtitle: String?             = null
    var description: String?          = null
    var content: String?              = null
    // body parts of the message, each either text or an image
    var content_array: ArrayList<ContentBean>? = null
    var image: String?                = null
    var type: String?                 = null
    var channel_id: String?           = null
    var status: String?               = null
    var start_time: String?           = null
    var id: String?                   = null
    var push_app_id: String?          = null
    var device: String?               = null
    var created_time: String?         = null
    var created_at: String?           = null
    var updated_at: String?           = null

}
