// Replaces Android-PickerView's OnOptionsSelectChangeListener: the highlighted option changed.
package com.bigkoo.pickerview.listener

fun interface OnOptionsSelectChangeListener {
    fun onOptionsSelectChanged(options1: Int, options2: Int, options3: Int)
}
