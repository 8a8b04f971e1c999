package com.cybenix.duty.gulldutyfreeshop.launcher

/**
 * One country calling code of v1/nation-flags: its name, the code without "+" and the pattern a
 * mobile number of that country must match.
 */
class NationFlags {
    var nation_name: String? = null
    var number: String? = null
    var mobile_regexp: String = ""
}
