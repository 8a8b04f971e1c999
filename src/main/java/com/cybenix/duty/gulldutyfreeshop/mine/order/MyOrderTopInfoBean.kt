/*
 * Header totals and first order time received by MyOrderPresenter.getMyOrderTopInfo.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.order

class MyOrderTopInfoBean {
    var money_krw = 0 // 韩币

    var money_to_send = 0 //待发送

    var money_usd = 0 // 美刀

    var money_has_sent = 0 //已发送

    var first_order_time: String? = ""

}
