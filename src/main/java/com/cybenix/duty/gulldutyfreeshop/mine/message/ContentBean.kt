/*
 * Holds one body part of a message and reports list view type 1 when it has an image, 0 otherwise.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.message

import android.text.TextUtils

import com.chad.library.adapter.base.entity.MultiItemEntity

class ContentBean :MultiItemEntity{

    override fun getItemType(): Int {
        return if (TextUtils.isEmpty(image)) 0 else 1
    }

    var image: String? = null
    var text: String? = null
}
