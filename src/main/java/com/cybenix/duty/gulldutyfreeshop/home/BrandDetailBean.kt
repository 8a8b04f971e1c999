package com.cybenix.duty.gulldutyfreeshop.home

/**
 * Reply of v1/dutyfree/brand-belong-dutyfree-list: the shops that carry one brand.
 */
class BrandDetailBean {
    var data: List<DutyFree>? = null
}
