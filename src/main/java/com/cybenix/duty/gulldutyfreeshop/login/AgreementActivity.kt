/*
 * Shows the service agreement (R.string.service_agreement, set in the layout) under a title bar
 * whose back button closes the screen.
 */
package com.cybenix.duty.gulldutyfreeshop.login

import android.os.Bundle
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_agreement.*

class AgreementActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        tbAgreement.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
    }
}
