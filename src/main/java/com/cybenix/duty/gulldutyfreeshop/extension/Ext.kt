/*
 * Extension helpers for presenters and contexts: signing a sorted parameter map with MD5, posting
 * loading show/hide requests over EventBus, checking network and login before an action, and
 * opening Matisse image pickers. The loading helpers never touch UI themselves; they post
 * TourEventEntity events that registered subscribers react to. isConnected and isLogin do their
 * side effect (a toast, or opening the login screen) before returning false, so callers only need
 * to return early.
 */
package com.cybenix.duty.gulldutyfreeshop.extension

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.login.LoginActivity
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import org.greenrobot.eventbus.EventBus
import java.util.TreeMap

//********************presenter功能扩展函数*************************************************/

/**
 * 传入map生成MD5+key
 */
fun BasePresenter.encrypt(map: TreeMap<*, *>): String {
    // An empty map gives an empty string and no digest is computed.
    if (!map.isEmpty()) {
        val sb = StringBuffer()
        // TreeMap iterates in key order, so only the key-sorted values feed the signature and
        // insertion order never matters; keys are not included. For example, {a=1, b=null, c=x}
        // builds "1,x,".
        for (entry in map.entries) {
            if (entry.value != null) {
                sb.append(entry.value)
                sb.append(",")
            }
        }
        var keyValue = sb.toString()
        // Reached when every value was null, because then nothing was appended.
        if (TextUtils.isEmpty(keyValue) || keyValue.isEmpty()) {
            return ""
        }
        // Drops the trailing comma, so "1,x," becomes "1,x" before hashing.
        keyValue = keyValue.substring(0, keyValue.length - 1)
        // The fixed prefix is prepended to the joined values, and the hex digest is lowercased.
        val sign = EncryptUtils.encryptMD5ToString("YOUR_SIGN_KEY" + keyValue)?.toLowerCase()
        return sign + ""
    }
    return ""
}
/**
 * 显示loading
 */
fun BasePresenter.showLoading(){
    // Subscribers tell the two loading events apart only by this tag string.
    EventBus.getDefault().post(TourEventEntity("showLoading" , null , ""))
}
/**
 * 隐藏loading
 */
fun BasePresenter.hideLoading(){
    EventBus.getDefault().post(TourEventEntity("dismissLoading" , null , ""))
}

// The presenter helpers called with the presenter as an argument.
@JvmName("encryptOf")
fun encrypt(presenter: BasePresenter, map: TreeMap<*, *>): String = presenter.encrypt(map)

@JvmName("showLoadingOf")
fun showLoading(presenter: BasePresenter) = presenter.showLoading()

@JvmName("hideLoadingOf")
fun hideLoading(presenter: BasePresenter) = presenter.hideLoading()

//********************Context的扩展函数*************************************************/

/**
 * 是否连接网络
 */
fun Context.isConnected() : Boolean = if(NetworkUtils.isConnected()) true else {
    // The toast appears only on the failing branch; a connected device returns true silently.
    ToastUtils.showShort(resources.getString(R.string.net_error))
    false
}

/**
 * 是否已登录，未登录时跳转登录页
 */
fun Context.isLogin() :Boolean = if(AppManager.isLogin()) true else{
    // Opens the login screen in LOGIN mode, so a caller that gets false should stop.
    val intent = Intent(this,LoginActivity::class.java)
    intent.putExtra("viewType" , LoginActivity.ViewType.LOGIN)
    startActivity(intent)
    false
}

// The guards called with the context as an argument.
@JvmName("isConnectedOf")
fun isConnected(context: Context): Boolean = context.isConnected()

@JvmName("isLoginOf")
fun isLogin(context: Context): Boolean = context.isLogin()


//********************Matisse的扩展函数*************************************************/
/**
 * 选择图片
 */
fun Context.openImageSelect(activity: AppCompatActivity, requestCode: Int,size: Int = 9) {
    // The receiver Context is not used. Matisse starts from the given activity, so the picked
    // images return to that activity's onActivityResult with requestCode, and at most size images
    // (default 9) can be selected.
    Matisse.from(activity)
            .choose(MimeType.ofImage())
            .countable(true)
            .maxSelectable(size)
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)
            .imageEngine(GlideEngine())
            .forResult(requestCode)
}

/**
 * 选择图片或拍照
 */
fun Context.openImageOrCameraSelect(activity: AppCompatActivity, requestCode: Int,size: Int = 9) {
    // Same as openImageSelect but adds a camera entry; captured photos are shared through the
    // FileProvider authority given below, which must match a provider the app declares.
    Matisse.from(activity)
            .choose(MimeType.ofImage())
            .countable(true)
            .maxSelectable(size)
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85f)
            .capture(true)
            .captureStrategy(CaptureStrategy(true, "com.cybenix.duty.frogdutyfreeshop.fileprovider"))
            .imageEngine(GlideEngine())
            .forResult(requestCode)
}
