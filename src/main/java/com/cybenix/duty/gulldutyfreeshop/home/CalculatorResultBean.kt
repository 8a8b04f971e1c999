/*
 * Holds one calculator result row, serialized as-is between screens. Its type field chooses which
 * layout CalculatorResultAdapter uses for it.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import com.chad.library.adapter.base.entity.MultiItemEntity
import java.io.Serializable

class CalculatorResultBean(type:Int = 0) : Serializable, MultiItemEntity {
    override fun getItemType(): Int {
        return type
    }

    /**
     * Defaults to 0, the result-row layout, so beans built without an argument show as result
     * rows.
     */
    var type = type
    var dutyfree_id:String? = null
    var dutyfree_title:String? = null
    var rebate:String? = null
    var amount_discovery:String? = null
    var available_price:String? = null
}
