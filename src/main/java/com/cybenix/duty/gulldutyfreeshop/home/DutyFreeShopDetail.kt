package com.cybenix.duty.gulldutyfreeshop.home

/**
 * Reply bean of v1/dutyfree/{id}; nothing reads its fields.
 */
class DutyFreeShopDetail
