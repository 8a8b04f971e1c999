package com.cybenix.duty.baseutils.bus

/**
 * The event posted on EventBus between presenters and screens: tag names the event, data carries
 * its payload, className names the receiving screen (its simple class name, or "" for everyone)
 * and page is the page a list reply belongs to.
 */
class TourEventEntity<T>(@get:JvmName("tag") val tag: String, val data: T?, val className: String, val page: Int = 0) {
    fun getTag(): String = tag
}
