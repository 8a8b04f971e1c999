/*
 * The WeChat counterpart of AddBankActivity: AddPayActivity's screen with the WeChat layout, bean,
 * number field and texts.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

import com.cybenix.duty.gulldutyfreeshop.R
import kotlinx.android.synthetic.main.activity_add_wx.*

class AddWXActivity : AddPayActivity() {
    // Because initData casts with this class, the "payBean" extra here must be a WechatBean.
    override val beanClass: Class<out PayBean> = PayListBean.WechatBean::class.java
    override val editTitle = "设置微信"
    override val emptyNumHint = "请填写微信号"

    // Points the shared view fields at the WeChat layout before initData reads them.
    override fun setLayout() {
        setContentView(R.layout.activity_add_wx)
        tbAdd = tbAddWX
        edtName = edtAddWXName
        edtNum = edtAddWXNum
        swDefault = swAddWX
        btFinish = btAddWXFinish
        tvUnbind = tvAddWXUnbind
    }

    // When editing, the WeChat number fills the number field.
    override fun numberOf(bean: PayBean) = bean.wechat_no

    // The number is sent as wechat_no instead of alipay_no.
    override fun save(bean: PayBean?, name: String, setDefault: String, num: String) {
        if (bean == null) {
            gatheringPresenter.addPayMethod(name, setDefault, wechat_no = num)
        } else {
            gatheringPresenter.editPayMethod(bean.id, name, setDefault, wechat_no = num)
        }
    }
}
