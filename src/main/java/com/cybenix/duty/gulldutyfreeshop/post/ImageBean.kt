package com.cybenix.duty.gulldutyfreeshop.post

/**
 * One picked receipt image, by file path.
 */
class ImageBean(var path: String? = null)
