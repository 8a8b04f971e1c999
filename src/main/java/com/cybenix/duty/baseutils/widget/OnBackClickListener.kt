package com.cybenix.duty.baseutils.widget

/**
 * Called when the back area of a TitleBar is clicked.
 */
fun interface OnBackClickListener {
    fun onClick()
}
