package com.cybenix.duty.gulldutyfreeshop.widget

import android.content.Context
import com.cybenix.duty.gulldutyfreeshop.R

/**
 * List footer of the payout-account screen with first-time "bind" entries for the payout types
 * not bound yet: FootViewGathering with its own layout.
 */
class FirstFootViewGathering(context: Context) : FootViewGathering(context, R.layout.first_foot_view_gathering)
