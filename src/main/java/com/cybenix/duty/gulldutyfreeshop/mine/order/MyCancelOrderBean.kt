/*
 * Holds a cancel-order reply: a message, a code and a list of orders.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.order

//取消订单
class MyCancelOrderBean {
    var msg: String? = null
    var code: String? = null
    var orders: ArrayList<MyOrderBean>? = null
}
