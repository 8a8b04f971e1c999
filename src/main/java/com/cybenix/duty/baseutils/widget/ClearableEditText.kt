package com.cybenix.duty.baseutils.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * An EditText with a clear icon at its end while it has focus and text; a tap on the icon empties
 * it. The icon is the drawableRight given in XML, or the platform's clear icon.
 */
class ClearableEditText(context: Context, attributeSet: AttributeSet?) : AppCompatEditText(context, attributeSet) {
    private val clearIcon: Drawable = (compoundDrawables[2] ?: resources.getDrawable(android.R.drawable.ic_menu_close_clear_cancel))
            .apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }

    init {
        showClearIcon(false)
        setOnFocusChangeListener { _, hasFocus -> showClearIcon(hasFocus && length() > 0) }
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                showClearIcon(hasFocus() && length() > 0)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun showClearIcon(visible: Boolean) {
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], if (visible) clearIcon else null, compoundDrawables[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] != null
                && event.x >= width - paddingRight - clearIcon.bounds.width()) {
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}
