package com.cybenix.duty.gulldutyfreeshop.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.loading.dialog.LoadingDialog
import com.cybenix.duty.baseutils.widget.loading.factory.CustomDialogFactory

/**
 * The app's fragments: the view is inflated from getLayoutId() and initView runs once it exists.
 * Subclasses register on EventBus themselves and pass their events to super.onEvent, which shows
 * the loading dialog on "showLoading" and hides it on "dismissLoading".
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    open fun onEvent(eventEntity: TourEventEntity<*>) {
        when (eventEntity.tag) {
            "showLoading" -> showLoading()
            "dismissLoading" -> hideLoading()
        }
    }

    fun showLoading() {
        activity?.let { LoadingDialog.make(it, CustomDialogFactory()).create().show() }
    }

    fun hideLoading() {
        LoadingDialog.cancel()
    }
}
