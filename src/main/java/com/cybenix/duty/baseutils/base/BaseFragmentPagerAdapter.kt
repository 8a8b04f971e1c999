package com.cybenix.duty.baseutils.base

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentPagerAdapter

/**
 * A pager adapter over a list of fragments of the given activity, one page each.
 */
class BaseFragmentPagerAdapter<T : Fragment>(activity: FragmentActivity) : FragmentPagerAdapter(activity.supportFragmentManager) {
    private val fragments = ArrayList<T>()

    fun initFragments(list: ArrayList<T>): BaseFragmentPagerAdapter<T> {
        fragments.clear()
        fragments.addAll(list)
        return this
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
