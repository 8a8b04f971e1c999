/*
 * Holds the account text and the small and large image paths for the service screen.
 */
package com.cybenix.duty.gulldutyfreeshop.service

data class QrCodeBean(
        var account: String,
        var image_small: String,
        var image_big: String
)
