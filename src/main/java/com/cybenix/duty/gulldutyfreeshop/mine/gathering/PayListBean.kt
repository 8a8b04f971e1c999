/*
 * The payout-list response, grouping accounts into bank, Alipay and WeChat lists of PayBean
 * subclasses that add no fields.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

class PayListBean {
    var has_default: Int = 0
    var is_default_wechat: Int = 0
    var bank: List<BankBean>? = null
    var alipay: List<AlipayBean>? = null
    var wechat: List<WechatBean>? = null

    class BankBean : PayBean()

    class AlipayBean : PayBean()

    class WechatBean : PayBean()
}
