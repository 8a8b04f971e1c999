package com.cybenix.duty.gulldutyfreeshop.home

/**
 * One duty-free shop as the server lists it: on the home list (v1/dutyfree/plan) with its best
 * rebates for both cashback modes, and on a brand's shop list with that brand's rebate and hint.
 * dutyfree_id is an Int because the shop page reads it back with getIntExtra.
 */
class DutyFree {
    var dutyfree_id: Int = 0
    var dutyfree_title: String? = null
    var sg_rebate: String? = null
    var mg_rebate: String? = null
    var rebate: String? = null
    var hint: String? = null
}
