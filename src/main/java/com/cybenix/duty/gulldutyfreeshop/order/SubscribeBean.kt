package com.cybenix.duty.gulldutyfreeshop.order

/**
 * Reply bean of a booking (v1/application); nothing reads its fields.
 */
class SubscribeBean
