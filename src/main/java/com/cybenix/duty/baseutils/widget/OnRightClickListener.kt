package com.cybenix.duty.baseutils.widget

/**
 * Called when the right area of a TitleBar is clicked.
 */
fun interface OnRightClickListener {
    fun onClick()
}
