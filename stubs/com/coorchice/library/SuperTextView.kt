// Replaces com.coorchice.library.SuperTextView: a TextView whose solid fill colour can be set.
package com.coorchice.library

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.TextView

class SuperTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    /** Fills the background with this colour, keeping the shape of a shape background. */
    fun setSolid(color: Int): SuperTextView {
        val shape = (background?.mutate() as? GradientDrawable) ?: GradientDrawable()
        shape.setColor(color)
        background = shape
        return this
    }
}
