/*
 * Holds one category search result, passed back to the caller as a serialized intent extra.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import java.io.Serializable

class CalculatorSearchBrandBean : Serializable {
    var sg_rebate: String? = null
    var mg_rebate: String? = null
    var id: String? = null
    var title: String? = null
}
