/*
 * Fetches the reward rates with a GET that sends the user's token as a header, and hands the
 * outcome to subscribers by posting a TourEventEntity on the default EventBus instead of returning
 * it. Every event carries the simple name of bindClass, so a screen acts only on events tagged
 * with its own class name.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.recommend

import android.text.TextUtils

import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.lzy.okgo.OkGo

import kotlin.reflect.KClass

import org.greenrobot.eventbus.EventBus

/**
 * bindClass must have a simple name, as a named class does; for one without, simpleName!! throws
 * when a result arrives.
 */
class RecommendPresenter(var bindClass: KClass<*>) : BasePresenter() {
    fun getReRate() {
        OkGo.get<LinkedHashMap<String, String>>(UrlConfig.reRate)
                .headers("token", AppManager.userBean?.token)
                .execute(object : AnalysisCallback<LinkedHashMap<String, String>>() {
                    // The map is posted as is, so its keys are whatever the server sent;
                    // RecommendActivity reads "1" and "2".
                    override fun onSuccess(rates: LinkedHashMap<String, String>) {
                        EventBus.getDefault().post(TourEventEntity(
                                tag = POST_MY_BOUNTY_RATE_SUCCESSFUL,
                                data = rates,
                               className = bindClass.simpleName!!))
                    }

                    // The error event is posted even when the message is null or empty; only the
                    // toast is skipped then.
                    override fun onError(error: String?) {
                        EventBus.getDefault().post(TourEventEntity(
                                tag = POST_MY_BOUNTY_RATE_ERROR,
                                data = error,
                                className = bindClass.simpleName!!))
                        if (!TextUtils.isEmpty(error)) {
                            ToastUtils.showShort(error)
                        }
                    }

                })
    }

    /**
     * Tags the subscriber compares against to tell success from error.
     */
    companion object {
        const val POST_MY_BOUNTY_RATE_SUCCESSFUL = "postMyBountyRateSuccessful"
        const val POST_MY_BOUNTY_RATE_ERROR = "postMyBountyRateError"
    }
}
