/*
 * Holds two money amounts as strings, and both stay null until assigned.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

class BountyHeadDataBean {

    var money_to_send: String? = null
    var money_has_sent: String? = null
}
