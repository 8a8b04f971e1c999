package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * One record shown in a bounty list that uses several row types. itemViewType picks the row
 * layout, and the other fields are server values that stay null or zero until filled.
 */
class BountyBean(var itemViewType: Int = 0) : MultiItemEntity {
    /**
     * Returns the constructor value, which defaults to 0, so every bean shares one row type unless
     * another type is passed in.
     */
    override fun getItemType(): Int {
        return itemViewType
    }

    var id: String? = null
    var user_id: Int = 0
    var receive_member_id: Int = 0
    var level: String? = null
    var ratio: Int = 0
    var total: String? = null
    var currency_code: String? = null
    var raw_order_id: Int = 0
    var raw_member_id: Int = 0
    var raw_currency_code: String? = null
    var raw_total: String? = null

    var status: Int = 0
    var created_at: Int = 0
    var updated_at: Int = 0

    var mobile: String? = null
    var level_title: String? = null
    var created_time: String? = null
}
