// Replaces Android-PickerView's OptionsPickerView as a dialog listing the options: choosing one calls
// the select listener with its index.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.content.Context
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

/**
 * Shows toString() labels in a single-choice dialog; unlike the library's confirm-button wheel, a
 * tap reports and dismisses at once.
 */
class OptionsPickerView<T>(
    private val context: Context,
    private val title: String?,
    private var selected: Int,
    private val listener: OnOptionsSelectListener,
    private val changeListener: OnOptionsSelectChangeListener?
) {
    private var items: List<T> = emptyList()

    fun setPicker(items: List<T>) {
        this.items = items
    }

    fun show() {
        val labels = items.map { it.toString() }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(labels, selected.coerceIn(-1, labels.size - 1)) { dialog, which ->
                selected = which
                changeListener?.onOptionsSelectChanged(which, 0, 0)
                listener.onOptionsSelect(which, 0, 0, null)
                dialog.dismiss()
            }
            .show()
    }
}
