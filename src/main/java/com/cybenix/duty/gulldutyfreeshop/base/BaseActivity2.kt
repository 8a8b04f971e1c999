package com.cybenix.duty.gulldutyfreeshop.base

import android.os.Bundle

/**
 * An activity that shows getLayoutId(), then runs initData, initView, initEvent and postData in
 * that order.
 */
abstract class BaseActivity2 : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData()
        initView()
        initEvent()
        postData()
    }

    abstract fun getLayoutId(): Int

    abstract fun initData()

    abstract fun initView()

    abstract fun initEvent()

    abstract fun postData()
}
