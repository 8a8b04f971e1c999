/*
 * Builds the app's HTTP endpoint URLs by adding path strings to one base address. The properties
 * are joined once, when the object first initializes. The functions rebuild their string on every
 * call, so only they can use per-call inputs such as an id or the current user.
 */
package com.cybenix.duty.gulldutyfreeshop.http

import com.cybenix.duty.gulldutyfreeshop.manager.AppManager

object UrlConfig {

    /**
     * The value comes from the JVM system property baseUrl when the object initializes. The
     * literal is used only when that property is unset.
     */
    private var BASE_URL = System.getProperty("baseUrl", "https://api.shopservice.example/")

    /**
     * Each stored URL below is a string fixed at initialization, so it does not follow any later
     * change to BASE_URL.
     */
    var NATION_FLAGS = BASE_URL + "v1/nation-flags"
    val DUTY_FREE_LIST = BASE_URL + "v1/dutyfree/plan"
    var DUTY_FREE_SHOP_DETAIL = BASE_URL + "v1/dutyfree/"
    var DUTY_FREE_SHOP_DETAIL_NEW = BASE_URL + "v1/dutyfree/new-view"
    var DUTY_FREE_SHOP_LIST = BASE_URL + "v1/dutyfree"
    var BRAND_BELONG_SHOP = BASE_URL + "v1/dutyfree/brand-belong-dutyfree-list"
    //login
    var GET_VERIFICATION_CODE = BASE_URL + "v1/send-code"
    var VERIFY_CODE = BASE_URL + "v1/verify-code"
    var LOGIN = BASE_URL + "v1/login"
    var CHECK_HAS_PWD = BASE_URL + "v1/member/"
    var SET_CHANGE_PWD = BASE_URL + "v1/reset-password"
    var SIGN = BASE_URL + "v1/register"
    var POST_INVITE_CODE = BASE_URL + "v1/bind-invite-code"
    //pay method
    var POST_ALL_PAY_METHOD = BASE_URL + "v1/payment"
    var DELETE_PAY_METHOD = BASE_URL + "v1/payment/delete"

    fun getEditPayMethodUrl(id: String): String = BASE_URL + "v1/payment/$id"

    //my order
    var GET_MY_ORDER_TOP_INFO = BASE_URL + "v1/order/aggregation"
    var POST_CANCEL_ORDER = BASE_URL + "v1/order/cancel"

    /**
     * With the default empty id, this gives the order collection plus its expand list. A non-empty
     * id is joined directly after v1/order, with no separator added.
     */
    fun getMyOrderInfo(id: String = "") = BASE_URL + "v1/order" + id + "?expand=status_text,dutyfree_name,created_at_text,brand_name,member_payment,rebate_value_text,currency_text,order_at_text,currency_symbol,group_code_text,order_no_text"
    var POST_SG_RECEIPT_PHOTO = BASE_URL + "v1/order"
    var POST_MG_RECEIPT_PHOTO = BASE_URL + "v1/order/mg-create"

    //my bounty
    fun getMyBountyList() = BASE_URL + "v1/distribution?expand=mobile,level_title"

    fun getMyBountyRebateUserList() = BASE_URL + "v1/distribution/subordinate-member"

    fun getMyBountyHeadData() = BASE_URL + "v1/distribution/commission"

    fun getReRate() = BASE_URL + "v1/commission-ratio"

    // The four above read as properties.
    @get:JvmName("myBountyListUrl") val myBountyList get() = getMyBountyList()
    @get:JvmName("myBountyRebateUserListUrl") val myBountyRebateUserList get() = getMyBountyRebateUserList()
    @get:JvmName("myBountyHeadDataUrl") val myBountyHeadData get() = getMyBountyHeadData()
    @get:JvmName("reRateUrl") val reRate get() = getReRate()


    //subscribe
    var SUBSCRIBE = BASE_URL + "v1/application"

    //login
    var LOGIN_OAUTH = BASE_URL + "v1/oauth"
    var LOGIN_OAUTH_PHONE_NUM = BASE_URL + "v1/bind-mobile"


    //personal center
    var POST_AVATAR = BASE_URL + "v1/avatar"
    var POST_QRCODE_IMG = BASE_URL + "v1/dutyfree/wechat"
    var POST_WITHDRAW_MONEY = BASE_URL + "v1/withdrawal"
    var GET_DEFAULT_WITHDRAW_MONEY = BASE_URL + "v1/payment/default?expand=payment_type,bank_card_number_star"
    var GET_BOUNTY_RECORD_LIST = BASE_URL + "v1/withdrawal?expand=arrive_time"
    var GET_MESSAGE_LIST = BASE_URL + "v1/push?expand=content_array,created_time"
    var POST_SEARCH_BRAND_OR_SHOP = BASE_URL + "v1/dutyfree/get-list"
    var POST_CALCULATOR = BASE_URL + "v1/dutyfree/calculator"

    /**
     * Reads the current user on every call. When getUserBean returns null, the safe call gives
     * null, and string concatenation puts the text null into the path.
     */
    fun getMemberInfoUrl() = BASE_URL + "v1/member/" + AppManager.getUserBean()?.id + "?expand=type_text,level_text,nation_text,gender_text,from_text,promote_link,invite_code"

    fun getMessageDetail(id: String) = BASE_URL + "v1/push/$id?expand=content_array,created_time"


}
