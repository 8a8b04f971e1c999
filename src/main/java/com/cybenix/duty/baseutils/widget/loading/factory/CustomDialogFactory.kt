/*
 * Each loading dialog is built from scratch in code. The message view is found again later only by
 * its tag, so setMessage works only on a dialog made by onCreateDialog. LoadingDialog.create calls
 * the two methods in that order.
 */
package com.cybenix.duty.baseutils.widget.loading.factory

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.blankj.utilcode.util.SizeUtils

/**
 * Makes the loading dialog: a spinner on a dark panel with an optional message below it.
 */
class CustomDialogFactory {

    fun onCreateDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val padding = SizeUtils.dp2px(20f)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(padding, padding, padding, padding)
        root.setBackgroundColor(Color.parseColor("#B3000000"))
        root.addView(ProgressBar(context))
        val message = TextView(context)
        message.setTextColor(Color.WHITE)
        message.visibility = View.GONE
        // The tag is the only link between the two methods; setMessage finds the view by it.
        message.tag = MESSAGE
        root.addView(message)
        dialog.setContentView(root)
        // A transparent window background means only the rounded-off dark panel shows, without the
        // default dialog frame around it.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    fun setMessage(dialog: Dialog, message: CharSequence?) {
        // If the tagged view is not found, the call returns without changing anything.
        val view = dialog.window?.decorView?.findViewWithTag<TextView>(MESSAGE) ?: return
        view.text = message
        // A null or empty message hides the view, so the panel shrinks to just the spinner.
        view.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private companion object {
        const val MESSAGE = "loadingMessage"
    }
}
