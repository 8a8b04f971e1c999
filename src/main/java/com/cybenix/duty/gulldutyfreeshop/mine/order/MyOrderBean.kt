/*
 * Models one order as received by MyOrderPresenter's list and detail requests. It is a
 * Serializable bean whose mutable properties stay at 0 or null until set. It implements
 * MultiItemEntity, so a multi-type list adapter can ask each row for its view type.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.order

import com.chad.library.adapter.base.entity.MultiItemEntity

import java.io.Serializable

/**
 * itemType is fixed at construction and defaults to 0. getItemType only returns it, so a row's
 * view type cannot change after the bean is created.
 */
class MyOrderBean(private val itemType: Int = 0) : Serializable,MultiItemEntity {
    override fun getItemType(): Int = itemType
    var id = 0  // 订单id
    var ordercode: String? = null // 订单Code
    var sub_order_no = 0 // 子订单号
    var picture: String? = null  // 订单图片
    var order_no_text: String? = null
    var order_no: String? = null // 订单编号
    var order_at = 0 // 订单时间
    var order_at_text: String? = null // 订单时间
    var status = 0 // 待付款：status = 1;待使用：status = 2;已使用：status = 3;已失效：status = 4;已退款：status = 5
    var status_text: String? = null // 待付款;已使用;失效;已退款
    var discount_amount = 0 // 折扣金额
    var cashback_mode = 0 //1:微喔币2：STCAR
    var rebate_value: String? = null
    var rebate_value_text: String? = null
    var cost_value: String? = null
    var rebate_rate: String? = null //返利比例
    var total: String? = null //订单金额

    var total_rebate: String? = null //合计（返利）

    var created_at = 0 // 订单创建时间（时间戳）
    var created_at_text: String? = null // 订单创建时间
    var updated_at = 0 // 最近修改时间（时间戳）

    var dutyfree_name: String? = null //订单店铺名称
    var brand_name: String? = null //品牌名称

    var currency_id = 0//币种ID

    var currency_code: String? = null // 币种代码

    var brand_id = 0 // 品牌ID

    var dutyfree_id: Int = 0 //店铺ID

    var group_code: String? = null
    var group_code_text: String? = null

    var remark: String? = null // 备注
    var operator_remark: String? = null //操作员备注
    var operations: ArrayList<String>? = null// 可以进行的操作


    var latitude: String? = null
    var longitude: String? = null
    var currency_text: String? = null


    var member_id: Int = 0
    var member_payment_id = 0 // 会员（优惠）支付Id
    /**
     * Typed Any?, so this field keeps whatever value it is given with no fixed shape; a reader
     * must check the runtime type before using it.
     */
    var member_payment: Any? = null  // 会员支付
    var currency_symbol: String? = null // 币种符号
    var original_order = 0 // 订单是否被修改


}
