package com.cybenix.duty.baseutils.widget

import android.app.Dialog
import android.content.Context

/**
 * An explanation dialog with a title and a message; confirm dismisses it and the cancel button
 * can be hidden.
 */
class HintDialog(context: Context) : Dialog(context) {
    private val views = DialogContent(this, "我知道了")

    init {
        views.confirm.setOnClickListener { dismiss() }
    }

    fun setTitle(title: String): HintDialog {
        views.setTitle(title)
        return this
    }

    fun setContent(content: String): HintDialog {
        views.content.text = content
        return this
    }

    fun setCancelButtonVisibility(visibility: Int): HintDialog {
        views.cancel.visibility = visibility
        return this
    }
}
