package com.cybenix.duty.baseutils.widget.loading.dialog

import android.app.Dialog
import android.content.Context

import com.cybenix.duty.baseutils.widget.loading.factory.CustomDialogFactory

/**
 * Builds the loading dialog through a factory. Only one loading dialog exists at a time: make
 * cancels the one before, and cancel dismisses the current one.
 */
class LoadingDialog private constructor(private val context: Context, private val factory: CustomDialogFactory) {
    private var message: CharSequence? = null
    private var cancelable = true

    fun setMessage(message: CharSequence?): LoadingDialog {
        this.message = message
        return this
    }

    fun setCancelable(cancelable: Boolean): LoadingDialog {
        this.cancelable = cancelable
        return this
    }

    fun create(): Dialog {
        val dialog = factory.onCreateDialog(context)
        factory.setMessage(dialog, message)
        dialog.setCancelable(cancelable)
        current = dialog
        return dialog
    }

    companion object {
        private var current: Dialog? = null

        @JvmStatic
        fun make(context: Context, factory: CustomDialogFactory): LoadingDialog {
            cancel()
            return LoadingDialog(context, factory)
        }

        @JvmStatic
        fun cancel() {
            current?.let { if (it.isShowing) it.dismiss() }
            current = null
        }
    }
}
