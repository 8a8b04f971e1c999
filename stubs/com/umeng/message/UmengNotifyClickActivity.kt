// Plain stand-in for Umeng push's com.umeng.message.UmengNotifyClickActivity: the push service can't
// be had (the served 6.0.1 class fails to load under Robolectric), so this is a plain Activity whose
// onMessage(Intent) the push service would call; no push ever arrives here.
package com.umeng.message

import android.app.Activity
import android.content.Intent

open class UmengNotifyClickActivity : Activity() {
    open fun onMessage(intent: Intent) {}
}
