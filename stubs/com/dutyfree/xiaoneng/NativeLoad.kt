// Plain stand-in for com.dutyfree.xiaoneng.NativeLoad, which kept the chat setting id in native code:
// the id comes from the system property "xiaoneng.settingId" (empty when unset); none is built in.
package com.dutyfree.xiaoneng

class NativeLoad private constructor() {
    fun loadSettingId(): String = System.getProperty("xiaoneng.settingId", "")

    companion object {
        private val instance = NativeLoad()

        @JvmStatic
        fun getInstance() = instance
    }
}
