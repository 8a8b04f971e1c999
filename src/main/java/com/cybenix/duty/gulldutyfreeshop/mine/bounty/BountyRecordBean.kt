/*
 * Holds one bounty record as nullable strings. It is Serializable so BountyRecordActivity can pass
 * it to the detail screen as an Intent extra.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import java.io.Serializable

/**
 *@Desc : 悬赏记录里的item条目信息
 */
class BountyRecordBean : Serializable {
    var amount: String? = null
    var arrive_time: String? = null
    var created_at: String? = null
    var created_time: String? = null
    var id: String? = null
    var member_id: String? = null
    var member_payment_id: String? = null
    var payment_mode: String? = null
    /**
     * The adapter matches "wechat", "bank" and "alipay" here to choose a logo.
     */
    var payment_type: String? = null
    var status: String? = null
    var type: String? = null
    var type_label: String? = null
    var updated_at: String? = null
    var user_id: String? = null
}
