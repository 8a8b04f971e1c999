package com.cybenix.duty.gulldutyfreeshop.base

import android.support.v7.app.AppCompatActivity

import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.loading.dialog.LoadingDialog
import com.cybenix.duty.baseutils.widget.loading.factory.CustomDialogFactory

/**
 * The app's activities. Each subclass registers itself on EventBus and sends its events here
 * through super.onEvent, which shows the loading dialog on "showLoading" and hides it on
 * "dismissLoading".
 */
open class BaseActivity : AppCompatActivity() {

    open fun onEvent(eventEntity: TourEventEntity<*>) {
        when (eventEntity.tag) {
            "showLoading" -> showLoading()
            "dismissLoading" -> hideLoading()
        }
    }

    fun showLoading() {
        LoadingDialog.make(this, CustomDialogFactory()).create().show()
    }

    fun hideLoading() {
        LoadingDialog.cancel()
    }
}
