package com.cybenix.duty.baseutils.widget

import android.app.Dialog
import android.content.Context

/**
 * A confirm dialog with a title, a message, cancel and confirm. Confirm tells the listener (both
 * forms) and then dismisses the dialog.
 */
class CommonDialog(context: Context) : Dialog(context) {
    private val views = DialogContent(this, "确定")
    private var onConfirmClickListener: OnConfirmClickListener? = null

    init {
        views.confirm.setOnClickListener {
            onConfirmClickListener?.onConfirmClick()
            onConfirmClickListener?.onSuccess(this, views.content.text.toString())
            dismiss()
        }
    }

    fun setTitle(title: String): CommonDialog {
        views.setTitle(title)
        return this
    }

    fun setContent(content: String): CommonDialog {
        views.content.text = content
        return this
    }

    fun setOnConfirmClickListener(listener: OnConfirmClickListener): CommonDialog {
        onConfirmClickListener = listener
        return this
    }

    interface OnConfirmClickListener {
        fun onConfirmClick() {}

        fun onSuccess(dialog: Dialog, content: String) {}
    }
}
