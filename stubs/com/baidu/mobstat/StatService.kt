// Plain stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService): an analytics service
// that can't be had here; start() does nothing.
package com.baidu.mobstat

import android.content.Context

object StatService {
    @JvmStatic
    fun start(context: Context) {}
}
