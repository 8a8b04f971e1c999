// Replaces Android-PickerView's OptionsPickerBuilder. The title and the preselected option are used;
// the colour, size and background setters are cosmetic for the wheel this stand-in doesn't draw and
// are accepted without effect.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context?, private val listener: OnOptionsSelectListener) {
    private var title: String? = null
    private var selected = 0
    private var changeListener: OnOptionsSelectChangeListener? = null

    fun setTitleText(text: String) = apply { title = text }

    fun setSelectOptions(option1: Int) = apply { selected = option1 }

    fun setOptionsSelectChangeListener(listener: OnOptionsSelectChangeListener) = apply { changeListener = listener }

    fun setContentTextSize(size: Int) = this

    fun setDividerColor(color: Int) = this

    fun setBgColor(color: Int) = this

    fun setTitleBgColor(color: Int) = this

    fun setTitleColor(color: Int) = this

    fun setCancelColor(color: Int) = this

    fun setSubmitColor(color: Int) = this

    fun setTextColorCenter(color: Int) = this

    fun isRestoreItem(restore: Boolean) = this

    fun isCenterLabel(center: Boolean) = this

    fun setBackgroundId(id: Int) = this

    fun <T> build(): OptionsPickerView<T> =
        OptionsPickerView(context!!, title, selected, listener, changeListener)
}
