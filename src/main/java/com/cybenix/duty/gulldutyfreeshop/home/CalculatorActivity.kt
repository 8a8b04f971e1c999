/*
 * Hosts two CalculatorFragment tabs, one per cashback mode ("0" and "1"), in a ViewPager linked to
 * a tab bar. A brand or shop picked on another screen comes back through onActivityResult and goes
 * to the tab whose mode matches.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.content.Intent
import android.view.View
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity2
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment2
import kotlinx.android.synthetic.main.activity_calculator_layout.*

class CalculatorActivity : BaseActivity2() {

    // Index 0 holds mode "0" and index 1 holds mode "1"; onActivityResult and the adapter's titles
    // rely on this order.
    var fragmentList : ArrayList<BaseFragment2> = ArrayList()

    override fun initData() {
        // After a recreation the pager's restored fragments (found by its tags) are the ones shown.
        fragmentList.add(supportFragmentManager.findFragmentByTag("android:switcher:${R.id.vpCalculator}:0") as CalculatorFragment? ?: CalculatorFragment().setCashBackMode("0"))
        fragmentList.add(supportFragmentManager.findFragmentByTag("android:switcher:${R.id.vpCalculator}:1") as CalculatorFragment? ?: CalculatorFragment().setCashBackMode("1"))
    }

    override fun initView() {
        vpCalculator.adapter = CalculatorAdapter(fragmentList , supportFragmentManager)
        // Tab labels come from CalculatorAdapter.getPageTitle.
        tbCalculator.setupWithViewPager(vpCalculator)
    }

    override fun initEvent() {
        imgCalculatorBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        imgCalculatorQuestionGo.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@CalculatorActivity , CalculatorQuestionActivity::class.java))
            }
        })
    }

    override fun postData() {
    }

    override fun getLayoutId(): Int  = R.layout.activity_calculator_layout

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The returned cashback_mode picks the target tab; a null or unknown mode leaves fragment
        // null, so the setters below do nothing.
        var cashback_mode = data?.getStringExtra("cashback_mode")
        var fragment : CalculatorFragment? = null
        if (cashback_mode == "0"){fragment = fragmentList[0] as CalculatorFragment}
        else if (cashback_mode == "1"){fragment = fragmentList[1] as CalculatorFragment}

        // Result code 123 carries a CalculatorSearchBrandBean under "brandBean"; 321 carries a
        // CalculatorSearchShopBean under "shopBean".
        if (resultCode == 123){
            var entity = data?.getSerializableExtra("brandBean") as CalculatorSearchBrandBean
            fragment?.setBrandBean(entity)
        }else if (resultCode == 321){
            var entity = data?.getSerializableExtra("shopBean") as CalculatorSearchShopBean
            fragment?.setShopBean(entity)
        }
    }

}
