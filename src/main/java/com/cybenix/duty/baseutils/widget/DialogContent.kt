/*
 * Builds the dialog's whole layout in code as soon as it is constructed: the four views are made,
 * stacked in a vertical column with a two-button row at the bottom, and set as the dialog's
 * content at 280 dp wide. The owning dialog keeps the instance and wires up confirm itself. The
 * title starts hidden and only setTitle shows it.
 */
package com.cybenix.duty.baseutils.widget

import android.app.Dialog
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.SizeUtils

/**
 * The views shared by CommonDialog and HintDialog: a bold title, the content text and a row with
 * a cancel and a confirm button. The cancel button dismisses the dialog.
 */
internal class DialogContent(dialog: Dialog, confirmText: String) {
    val title = TextView(dialog.context)
    val content = TextView(dialog.context)
    val cancel = Button(dialog.context)
    val confirm = Button(dialog.context)

    init {
        val padding = SizeUtils.dp2px(16f)
        title.textSize = 17f
        title.setTypeface(null, Typeface.BOLD)
        title.gravity = Gravity.CENTER
        content.textSize = 15f
        content.gravity = Gravity.CENTER
        content.setPadding(0, padding, 0, padding)
        cancel.text = "取消"
        confirm.text = confirmText
        val buttons = LinearLayout(dialog.context)
        // A width of 0 with weight 1f on both buttons splits the row into two equal halves,
        // whatever the button texts are.
        buttons.addView(cancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(confirm, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val root = LinearLayout(dialog.context)
        root.orientation = LinearLayout.VERTICAL
        // The bottom padding is half the others, so the button row sits closer to the dialog's
        // lower edge.
        root.setPadding(padding, padding, padding, padding / 2)
        root.addView(title)
        root.addView(content)
        root.addView(buttons)
        cancel.setOnClickListener { dialog.dismiss() }
        // A window feature has to be requested before any content is added, so this must stay
        // ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root, ViewGroup.LayoutParams(SizeUtils.dp2px(280f), ViewGroup.LayoutParams.WRAP_CONTENT))
        // Hidden here so that a dialog with no title does not leave an empty bold line above the
        // content.
        title.visibility = View.GONE
    }

    fun setTitle(text: String) {
        title.text = text
        title.visibility = View.VISIBLE
    }
}
