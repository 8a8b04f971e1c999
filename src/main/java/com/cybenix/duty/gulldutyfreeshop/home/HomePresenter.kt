/*
 * Fetches duty-free shop lists, shop details, brand-to-shop links, search results and calculator
 * results over HTTP with OkGo, then hands each result to the UI by posting a TourEventEntity on
 * the default EventBus. Every event carries one of the companion keys as its tag and the simple
 * name of bindClass, so a subscriber can tell which request finished and which screen asked for
 * it. Each callback hides the loading indicator on both success and error, while only the three
 * signed POST methods show it first. Errors post no event, so listeners only ever see success
 * results.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import com.atlas.functional.http.CacheCallback
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.baseutils.http.HttpResult
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.extension.encrypt
import com.cybenix.duty.gulldutyfreeshop.extension.hideLoading
import com.cybenix.duty.gulldutyfreeshop.extension.showLoading
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import org.greenrobot.eventbus.EventBus
import java.util.TreeMap
import kotlin.reflect.KClass

/**
 * bindClass is read only for its simpleName, which every event carries. It must be a named class,
 * because simpleName is null for anonymous and local classes and the !! in each callback would
 * then throw.
 */
class HomePresenter(var bindClass: KClass<*>) : BasePresenter() {

    /**
     * These strings go first in each TourEventEntity, and subscribers tell events apart by them. A
     * subscriber still matching on an old value would stop receiving that event.
     */
    companion object {
        const val DUTY_FREE_LIST = "dutyFreeList"
        const val POST_CALCULATOR_FOR_SG_SUCCESSFUL = "postCalculatorForSgSuccessful"
        const val POST_CALCULATOR_FOR_MG_SUCCESSFUL = "postCalculatorForMgSuccessful"
        const val POST_BRAND_DETAIL_SUCCESSFUL = "postBrandDetailSuccessful"
        const val DUTY_FREE_SHOP_DETAIL = "dutyFreeShopDetail"
        const val SEARCH_SUCCESSFUL = "searchSuccessful"
        const val POST_SEARCH_CALCULATOR_BRAND_SUCCESSFUL = "postSearchCalculatorBrandSuccessful"
        const val POST_SEARCH_CALCULATOR_SHOP_SUCCESSFUL = "postSearchCalculatorShopSuccessful"
        const val SEARCH_ERROR = "searchError"
    }


    /**
     * 机场离岛店列表
     */
    fun postReRate() {

        // This method does not call showLoading, but both callbacks still call hideLoading.
        // AnalysisCallback hands onSuccess the already parsed List<DutyFree>.
        OkGo.get<List<DutyFree>>(UrlConfig.DUTY_FREE_LIST).execute(object : AnalysisCallback<List<DutyFree>>() {
            override fun onSuccess(response: List<DutyFree>) {
                hideLoading(this@HomePresenter)
                // The shared AppManager.dutyFreeList is cleared and refilled in place rather than
                // replaced, so any holder of that list sees the new shops. The clear keeps
                // repeated calls from adding duplicates.
                AppManager.dutyFreeList.clear()
                AppManager.dutyFreeList.addAll(response)
                EventBus.getDefault().post(TourEventEntity(DUTY_FREE_LIST, response,bindClass.simpleName!!))
            }

            // On error the shared list keeps its previous contents and no event is posted.
            override fun onError(response: String?) {
                hideLoading(this@HomePresenter)
            }

        })
    }

    /**
     * 机场离岛店详情
     */
    fun postReRateDetail(id: Int) {
        // The id is appended straight to the URL path. For example, id 12 requests
        // DUTY_FREE_SHOP_DETAIL followed by "12".
        OkGo.get<HttpResult<DutyFreeShopDetail>>(UrlConfig.DUTY_FREE_SHOP_DETAIL + id)
                .execute(object : CacheCallback<HttpResult<DutyFreeShopDetail>>() {
                    override fun onSuccess(response: Response<HttpResult<DutyFreeShopDetail>>) {
                        hideLoading(this@HomePresenter)
                        // CacheCallback's own success handling runs before the event is posted.
                        super.onSuccess(response)
                        // Only the msg of the parsed body is posted, not the whole response.
                        EventBus.getDefault().post(TourEventEntity(DUTY_FREE_SHOP_DETAIL, response.body().msg,bindClass.simpleName!!))
                    }

                    override fun onError(response: Response<HttpResult<DutyFreeShopDetail>>) {
                        hideLoading(this@HomePresenter)
                        super.onError(response)
                    }
                })
    }

    /**
     * 机场离岛店详情
     */
    fun postReRateDetailNew(id: Int) {
        // This uses the same event key as postReRateDetail, but the id is sent as a query
        // parameter and the body is parsed as SearchBean. Subscribers to DUTY_FREE_SHOP_DETAIL can
        // therefore receive either payload type, depending on which method ran.
        OkGo.get<HttpResult<SearchBean>>(UrlConfig.DUTY_FREE_SHOP_DETAIL_NEW)
                .params("id", id)
                .execute(object : CacheCallback<HttpResult<SearchBean>>() {
                    override fun onSuccess(response: Response<HttpResult<SearchBean>>) {
                        hideLoading(this@HomePresenter)
                        super.onSuccess(response)
                        EventBus.getDefault().post(TourEventEntity(DUTY_FREE_SHOP_DETAIL, response.body().msg,bindClass.simpleName!!))
                    }

                    override fun onError(response: Response<HttpResult<SearchBean>>) {
                        hideLoading(this@HomePresenter)
                        super.onError(response)
                    }
                })
    }

    /**
     * 按品牌名搜索机场离岛店详情
     */
    fun searchByText(id: Int, inputText: String) {
        // This is the same endpoint as postReRateDetailNew with brandTitle added as a filter. The
        // result is posted under SEARCH_SUCCESSFUL, so it can be told apart from a plain detail
        // load.
        OkGo.get<HttpResult<SearchBean>>(UrlConfig.DUTY_FREE_SHOP_DETAIL_NEW)
                .params("id", id)
                .params("brandTitle", inputText)
                .execute(object : CacheCallback<HttpResult<SearchBean>>() {
                    override fun onSuccess(response: Response<HttpResult<SearchBean>>) {
                        hideLoading(this@HomePresenter)
                        super.onSuccess(response)
                        EventBus.getDefault().post(TourEventEntity(SEARCH_SUCCESSFUL, response.body().msg,bindClass.simpleName!!))
                    }

                    override fun onError(response: Response<HttpResult<SearchBean>>) {
                        hideLoading(this@HomePresenter)
                        super.onError(response)
                    }
                })
    }

    /**
     * 品牌所属店铺
     */
    fun postBrandDetail(brandId: Int) {

        // brandId is sent as the "id" query parameter, and the whole parsed BrandDetailBean is
        // posted.
        OkGo.get<BrandDetailBean>(UrlConfig.BRAND_BELONG_SHOP).params("id", brandId)
                .execute(object : AnalysisCallback<BrandDetailBean>() {
                    override fun onSuccess(response: BrandDetailBean) {
                        hideLoading(this@HomePresenter)
                        EventBus.getDefault().post(TourEventEntity(POST_BRAND_DETAIL_SUCCESSFUL, response,bindClass.simpleName!!))
                    }

                    override fun onError(response: String?) {
                        hideLoading(this@HomePresenter)
                    }

                })
    }

    /**
     * 机店和品牌关联
     */
    fun postSearch4CalculatorShop(keyword: String, id: String, cashback_mode: String) {
        showLoading()
        // A TreeMap keeps its keys in alphabetical order whatever the insertion order. Both the
        // request parameters and the input to encrypt therefore see cashback_mode, id, keyword,
        // type in that order.
        val params: TreeMap<String,String> = TreeMap()
        params.put("keyword", keyword)
        params.put("id", id)
        params.put("cashback_mode", cashback_mode)
        // Type "2" asks the shared search endpoint for shops, while postSearch4CalculatorBrand
        // sends "1" to the same URL.
        params.put("type", "2")

        // The sign header is computed from exactly the map that is sent as parameters. Any
        // parameter added after this line would not be covered by the signature.
        var sign: String = encrypt(params)

        OkGo.post<List<CalculatorSearchShopBean>>(UrlConfig.POST_SEARCH_BRAND_OR_SHOP)
                .params(params)
                .headers("sign", sign)
                .execute(object : AnalysisCallback<List<CalculatorSearchShopBean>>() {
                    override fun onSuccess(response: List<CalculatorSearchShopBean>) {
                        hideLoading(this@HomePresenter)
                        EventBus.getDefault().post(TourEventEntity(POST_SEARCH_CALCULATOR_SHOP_SUCCESSFUL, response,bindClass.simpleName!!))
                    }

                    override fun onError(response: String?) {
                        hideLoading(this@HomePresenter)
                    }

                })
    }

    /**
     * 机店和品牌关联
     */
    fun postSearch4CalculatorBrand(keyword: String, id: String = "0", cashback_mode: String) {

        // id defaults to "0", so callers can search brands without naming a shop. The map building
        // and signing match postSearch4CalculatorShop apart from type "1".
        showLoading()

        val params: TreeMap<String,String> = TreeMap()
        params.put("keyword", keyword)
        params.put("id", id)
        params.put("cashback_mode", cashback_mode)
        params.put("type", "1")

        val sign: String = encrypt(params)

        OkGo.post<List<CalculatorSearchBrandBean>>(UrlConfig.POST_SEARCH_BRAND_OR_SHOP)
                .params(params)
                .headers("sign", sign)
                .execute(object : AnalysisCallback<List<CalculatorSearchBrandBean>>() {
                    override fun onSuccess(response: List<CalculatorSearchBrandBean>) {
                        hideLoading(this@HomePresenter)
                        EventBus.getDefault().post(TourEventEntity(POST_SEARCH_CALCULATOR_BRAND_SUCCESSFUL, response,bindClass.simpleName!!))
                    }

                    override fun onError(response: String?) {
                        hideLoading(this@HomePresenter)
                    }

                })
    }

    /**
     * 计算器
     */
    fun postCalculator(cashback_mode: String, brand_id: String, dutyfree_id: String, original_cost: String, discount_amount: String) {

        showLoading()

        // All five values are both signed and sent. After sorting, the key order is brand_id,
        // cashback_mode, discount_amount, dutyfree_id, original_cost.
        val params: TreeMap<String,String> = TreeMap()
        params.put("cashback_mode", cashback_mode)
        params.put("brand_id", brand_id)
        params.put("dutyfree_id", dutyfree_id)
        params.put("original_cost", original_cost)
        params.put("discount_amount", discount_amount)

        var sign: String = encrypt(params)

        OkGo.post<List<CalculatorResultBean>>(UrlConfig.POST_CALCULATOR)
                .params(params)
                .headers("sign", sign)
                .execute(object : AnalysisCallback<List<CalculatorResultBean>>() {
                    override fun onSuccess(response: List<CalculatorResultBean>) {
                        hideLoading(this@HomePresenter)
                        // cashback_mode picks the event: "0" posts the SG result and "1" posts the
                        // MG result. Any other value hides the loading indicator but posts
                        // nothing.
                        if (cashback_mode == "0") {
                            EventBus.getDefault().post(TourEventEntity(POST_CALCULATOR_FOR_SG_SUCCESSFUL, response,bindClass.simpleName!!))

                        } else if (cashback_mode == "1") {
                            EventBus.getDefault().post(TourEventEntity(POST_CALCULATOR_FOR_MG_SUCCESSFUL, response,bindClass.simpleName!!))
                        }
                    }

                    override fun onError(response: String?) {
                        hideLoading(this@HomePresenter)
                    }

                })
    }
}
