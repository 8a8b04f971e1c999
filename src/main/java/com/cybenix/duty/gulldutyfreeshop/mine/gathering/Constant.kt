package com.cybenix.duty.gulldutyfreeshop.mine.gathering

/**
 * Payout account types, equal to the payment_type values the server sends.
 */
object Constant {
    const val BANK = "bank"
    const val ALIPAY = "alipay"
    const val WECHAT = "wechat"
}
