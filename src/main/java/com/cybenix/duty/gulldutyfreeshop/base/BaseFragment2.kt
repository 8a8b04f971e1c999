package com.cybenix.duty.gulldutyfreeshop.base

import android.os.Bundle
import android.view.View

import org.greenrobot.eventbus.EventBus

/**
 * A fragment that runs initData, initView, initEvent and postData in that order once its view
 * exists. initData runs once per fragment, because subclasses register on EventBus there; the
 * registration ends with the fragment.
 */
abstract class BaseFragment2 : BaseFragment() {
    private var dataInitialized = false

    abstract fun initData()

    abstract fun initEvent()

    abstract fun postData()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!dataInitialized) {
            dataInitialized = true
            initData()
        }
        initView()
        initEvent()
        postData()
    }

    /**
     * The fragment's view; support Fragment 28 has no requireView.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view now")

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }
}
