/*
 * Fetches the country calling-code list and shares it in two ways. It refills
 * AppManager.nationFlagsList, and it posts POST_NATION_FLAGS on EventBus addressed to the screen
 * whose class the presenter was built with.
 */
package com.cybenix.duty.gulldutyfreeshop.launcher

import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.lzy.okgo.OkGo
import org.greenrobot.eventbus.EventBus
import kotlin.reflect.KClass

/**
 * bindClass.simpleName becomes the event's className, and screens use it to filter replies. The !!
 * throws if the class has no simple name.
 */
class LauncherPresenter(var bindClass: KClass<*>) : BasePresenter() {
    companion object {
        const val POST_NATION_FLAGS = "postNationFlags"
    }

    /**
     * 国家区号列表
     */
    fun getNationFlags() {
        OkGo.get<List<NationFlags>>(UrlConfig.NATION_FLAGS).execute(object : AnalysisCallback<List<NationFlags>>() {
            override fun onSuccess(response: List<NationFlags>) {
                // The pickers index into the shared list, so it is refilled before the event goes out.
                AppManager.nationFlagsList.clear()
                AppManager.nationFlagsList.addAll(response)
                EventBus.getDefault().post(TourEventEntity(POST_NATION_FLAGS, response, bindClass.simpleName!!))
            }

            // Errors are dropped: no event is posted and the shared list keeps its previous
            // contents.
            override fun onError(response: String?) {
            }
        })
    }
}
