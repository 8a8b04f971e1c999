/*
 * A serializable model of one payout account, returned by edit and subclassed for the list
 * entries; numeric flags default to 0.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

import java.io.Serializable

open class PayBean : Serializable{
    var id: Int = 0
    var member_id: Int = 0
    var name: String? = null
    var is_default: Int = 0
    var alipay_no: String? = null
    var wechat_no: String? = null
    var bank_card_number: String? = null
    var bank_opening: String? = null
    var status: Int = 0
    var bank_card_number_star: String? = null
    var payment_type: String? = null
    /**
     * Exposed to Java as isDefaultValue().
     */
    @JvmName("isDefaultValue") fun is_default(): Int = is_default

}
