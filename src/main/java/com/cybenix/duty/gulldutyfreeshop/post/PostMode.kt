package com.cybenix.duty.gulldutyfreeshop.post

/**
 * Receipt upload mode: SG_MODE for 普通返点 (v1/order), MG_MODE for 现金返点 (v1/order/mg-create).
 */
enum class PostMode {
    SG_MODE, MG_MODE
}
