package com.cybenix.duty.gulldutyfreeshop

import android.app.Application
import com.blankj.utilcode.util.Utils

/**
 * The application: starts utilcode, which SPUtils, ToastUtils, NetworkUtils and the other utils
 * the screens use need before the first screen opens.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
    }
}
