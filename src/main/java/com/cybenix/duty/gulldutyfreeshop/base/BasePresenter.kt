package com.cybenix.duty.gulldutyfreeshop.base

/**
 * The common type of the presenters; the signing and loading helpers in Ext.kt extend it.
 */
open class BasePresenter
