/*
 * Holds a search result: a title plus two nullable lists of ShopBean entries, mg and sg, each
 * carrying brand and rebate strings.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import com.chad.library.adapter.base.entity.MultiItemEntity

class SearchBean {

    var dutyfree_title: String? = null
    var data: DataBean? = null

    class DataBean {
        var mg: ArrayList<ShopBean>? = null
        var sg: ArrayList<ShopBean>? = null

        class ShopBean: MultiItemEntity {

            var brand_id: Int = 0
            var brand_title: String? = null
            var hint: String? = null
            var sg_rebate: String? = null
            var mg_rebate: String? = null
            var rebate: String? = null
            /**
             * Returns viewType (default 0), which a multi-type BaseQuickAdapter uses to pick each
             * row's layout.
             */
            override fun getItemType(): Int {
                return viewType
            }

            var viewType: Int = 0
        }
    }
}
