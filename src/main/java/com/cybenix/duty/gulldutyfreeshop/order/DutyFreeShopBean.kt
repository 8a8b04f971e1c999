package com.cybenix.duty.gulldutyfreeshop.order

/**
 * One shop of v1/dutyfree.
 */
class DutyFreeShopBean {
    var id: Int = 0
    var title: String? = null
}
