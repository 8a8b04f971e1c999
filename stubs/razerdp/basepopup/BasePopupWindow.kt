// Replaces BasePopup's razerdp.basepopup.BasePopupWindow on android.widget.PopupWindow: the content is
// made in the constructor (so subclasses can read its views in init), shown across the bottom of the
// activity or below an anchor view, and animated with the subclass's show / dismiss animations.
package razerdp.basepopup

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.PopupWindow

abstract class BasePopupWindow(context: Context) : PopupWindow(context) {
    val context: Activity = findActivity(context)
    private var userDismissListener: PopupWindow.OnDismissListener? = null
    private var dismissing = false

    init {
        contentView = onCreateContentView()
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        super.setOnDismissListener {
            onDismiss()
            userDismissListener?.onDismiss()
        }
    }

    abstract fun onCreateContentView(): View

    protected open fun onCreateShowAnimation(): Animation? = null

    protected open fun onCreateDismissAnimation(): Animation? = null

    /** Called once the popup has been dismissed, before the dismiss listener. */
    open fun onDismiss() {}

    /** The listener (e.g. a BasePopupWindow.OnDismissListener) runs after onDismiss(). */
    override fun setOnDismissListener(onDismissListener: PopupWindow.OnDismissListener?) {
        userDismissListener = onDismissListener
    }

    abstract class OnDismissListener : PopupWindow.OnDismissListener

    fun createPopupById(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, null, false)

    fun <T : View> findViewById(id: Int): T = contentView.findViewById(id)

    /** Fractions of the content's own height, e.g. (1f, 0f) slides in from below. */
    protected fun getTranslateVerticalAnimation(fromY: Float, toY: Float, duration: Int): Animation =
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY
        ).apply { this.duration = duration.toLong() }

    /** false: the back key no longer dismisses (the popup then takes no key focus). */
    fun setBackPressEnable(enable: Boolean) {
        isFocusable = enable
    }

    fun setAllowDismissWhenTouchOutside(allow: Boolean) {
        isOutsideTouchable = allow
    }

    /** No dimmed background is drawn here, so there is nothing to align. */
    fun setAlignBackground(align: Boolean) {}

    /** Shows the popup across the bottom of the activity's window. */
    fun showPopupWindow() {
        val root = context.window.decorView
        showWhenAttached(root) { showAtLocation(root, Gravity.BOTTOM, 0, 0) }
    }

    /** Shows the popup below the activity's view with this id. */
    fun showPopupWindow(anchorViewResid: Int) {
        val anchor = context.findViewById<View>(anchorViewResid)
        showWhenAttached(anchor) { showAsDropDown(anchor) }
    }

    private fun showWhenAttached(view: View, show: () -> Unit) {
        if (view.windowToken == null) {
            view.post { if (!context.isFinishing) showWhenAttached(view, show) }
            return
        }
        if (isShowing) return
        show()
        onCreateShowAnimation()?.let { contentView.startAnimation(it) }
    }

    override fun dismiss() {
        if (!isShowing || dismissing) return
        val anim = onCreateDismissAnimation()
        if (anim == null) {
            super.dismiss()
            return
        }
        dismissing = true
        contentView.startAnimation(anim)
        Handler(Looper.getMainLooper()).postDelayed({
            dismissing = false
            contentView.clearAnimation()
            if (isShowing) super.dismiss()
        }, anim.duration)
    }

    private companion object {
        fun findActivity(context: Context): Activity {
            var c: Context? = context
            while (c is ContextWrapper) {
                if (c is Activity) return c
                c = c.baseContext
            }
            throw IllegalArgumentException("BasePopupWindow needs an Activity context")
        }
    }
}
