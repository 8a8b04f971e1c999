/*
 * Feeds a two-tab ViewPager: titles fixes the page count and labels, and each position maps to the
 * same index in fragmentList.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment2

class MyBountyVpAdapter(
        var fragmentList: ArrayList<BaseFragment2>,
        manager: FragmentManager
) :
        FragmentPagerAdapter(manager) {
    var titles = arrayOf("返佣明细", "返佣用户")
    override fun getPageTitle(position: Int): CharSequence? = titles[position]
    override fun getItem(position: Int): Fragment = fragmentList[position]
    /**
     * Count comes from titles, not fragmentList, so fragmentList needs at least two fragments in
     * title order; position 0 is rebate detail and position 1 is rebate users.
     */
    override fun getCount(): Int {
        return titles.size
    }
}
