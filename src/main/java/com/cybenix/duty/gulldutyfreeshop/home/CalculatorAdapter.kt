/*
 * Pager adapter that serves the given fragments by position, labelling each with the title at the
 * same index.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment2

class CalculatorAdapter(var fragmentList : ArrayList<BaseFragment2>,manager : FragmentManager) : FragmentPagerAdapter(manager){

    var titles = arrayOf("普通返点","现金返点")

    override fun getItem(position: Int): Fragment = fragmentList[position]

    /**
     * The page count comes from titles, so fragmentList must hold at least two fragments or
     * getItem fails.
     */
    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

}
