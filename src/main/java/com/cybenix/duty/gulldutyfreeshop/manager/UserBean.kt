/*
 * Holds a user account as mutable fields that all start at 0 or null. SignActivity reads
 * nation_flag and mobile from it. AppManager keys login state on id, stores id and token, and may
 * copy in password.
 */
package com.cybenix.duty.gulldutyfreeshop.manager

class UserBean {
    var id = 0
    var level = 0
    var gender = 0
    var final_check_at = 0
    var type = 0
    var from = 0
    var status = 0
    var has_password = 0
    var invite_code: String? = null
    var username: String? = null
    /**
     * AppManager.initInfo may fill this from the previous UserBean with the same id.
     */
    var password: String? = null
    var mobile: String? = null
    var nation_flag: String? = null
    var nation_text: String? = null
    var from_text: String? = null
    var gender_text: String? = null
    var level_text: String? = null
    var type_text: String? = null
    var total_fee: String? = null
    var registered_at: String? = null
    var registered_ip: String? = null
    var login_at: String? = null
    var login_ip: String? = null
    var promote_link: String? = null
    var money_to_send: String? = null
    var money_has_sent: String? = null
    var total_rebate: String? = null
    var cashback_mode: List<Int>? = null
    var token: String? = null
    var avatar: String? = null
}
