/*
 * Holds one shop search result, serialized into the result intent. Its constructor can build
 * entries such as the synthetic "all shops" row.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import java.io.Serializable

/**
 * Both constructor arguments default to null, so the no-argument form leaves every field null.
 */
class CalculatorSearchShopBean(id: String? = null, title: String? = null) : Serializable {
    var id: String? = null
    var title: String? = null
    var sg_rebate: String? = null
    var mg_rebate: String? = null

    init {
        this.id = id
        this.title = title
    }
}
