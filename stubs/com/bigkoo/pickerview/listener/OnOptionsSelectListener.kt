// Replaces Android-PickerView's OnOptionsSelectListener: the chosen option's index (options1).
package com.bigkoo.pickerview.listener

import android.view.View

fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
