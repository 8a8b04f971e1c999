/*
 * Holds process-wide app state in a singleton: the logged-in UserBean, the cached nation-code and
 * service lists, login flags and a click throttle. initInfo and exit change the user state
 * together and keep the SPUtils "id" and "token" keys in step with it. exit also switches the
 * customer-service session back to a guest login and posts a "user_exit" TourEventEntity.
 */
package com.cybenix.duty.gulldutyfreeshop.manager

import android.content.Context
import android.util.Log
import cn.xiaoneng.adapter.ChatMsgAdapter
import com.blankj.utilcode.util.SPUtils
import com.dutyfree.xiaoneng.CustomService
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.gulldutyfreeshop.home.DutyFree
import com.cybenix.duty.gulldutyfreeshop.launcher.NationFlags
import org.greenrobot.eventbus.EventBus

object AppManager {
    var userBean: UserBean? = null
    @JvmName("getUserBeanFn")
    fun getUserBean(): UserBean? = userBean
    val nationFlagsList = ArrayList<NationFlags>()  //奇怪的国家区号参数
    val dutyFreeList = ArrayList<DutyFree>()        //奇怪的可用服务商列表
    var isLogin2User = false                        //是否登录账户完成
    var isLogin2XN = false                          //是否登录客服完成
    var clickIntervalTime: Long = 1000
    /**
     * Set back by more than the interval, so the first isNotContinuousClick call always passes.
     */
    var clickTime: Long = System.currentTimeMillis() - clickIntervalTime - 1

    fun getStringByNationFlags(nationFlagsList: List<NationFlags>): List<String> {
        val list = ArrayList<String>()
        // An empty argument falls back to the shared list; each entry is formatted as name+number,
        // so a nation "X" with number 44 gives "X+44".
        val source = if (nationFlagsList.isEmpty()) this@AppManager.nationFlagsList else nationFlagsList
        for (nationFlags in source) {
            list.add("${nationFlags.nation_name}+${nationFlags.number}")
        }
        return list
    }

    //封装是否已经登录了
    fun isLogin(): Boolean {
        return userBean != null && isLogin2User
    }

    //初始化用户账户信息一些属性
    fun initInfo(info: UserBean?) {
        isLogin2User = true
        var password: String? = null

        userBean?.let {
            // The stored password carries over only when the incoming user has the same id, and a
            // null info never matches.
            if (it.id == info?.id) {
                password = it.password
            }
        }
        userBean = info

        password?.let {
            userBean?.password = it
        }
        // Old keys are removed before the new ones are written; a null info leaves both keys
        // removed.
        clearUserInfo()
        saveUserInfo(info)
    }

    fun saveUserInfo(info: UserBean?) {
        info?.let {
            SPUtils.getInstance().put("id", it.id)
            SPUtils.getInstance().put("token", it.token)
        }
    }

    fun clearUserInfo() {
        SPUtils.getInstance().remove("id")
        SPUtils.getInstance().remove("token")
    }

    //推出操作
    fun exit() {
        isLogin2User = false
        userBean = null
        clearUserInfo()
        //退出客服
        CustomService.getInstance().loginOut()
        //执行登录
        if (isLogin2XN) {
            Log.d("tag_ypf_xiaonengLogin", "小能客服执行退出操作")
            ChatMsgAdapter.icon = null
            isLogin2XN = false
            CustomService.getInstance().touristLogin()
        }
        EventBus.getDefault().post(TourEventEntity("user_exit", "", ""))
    }

    //点击间隔时间控制, 防止爆炸
    fun isNotContinuousClick(context: Context): Boolean {
        var isNotContinuousClick = false
        val currentTimeMillis = System.currentTimeMillis()

        // clickTime is updated on rejected calls too, so steady tapping stays blocked: calls at
        // 5000, 5600, 6400 and 7500 ms give true, false, false, true.
        isNotContinuousClick = if (currentTimeMillis - clickTime > clickIntervalTime) {
            clickTime = currentTimeMillis
            true
        } else {
            clickTime = currentTimeMillis
            false
        }
        return isNotContinuousClick
    }
}
