package com.cybenix.duty.gulldutyfreeshop.post

/**
 * Reply bean of a receipt upload; nothing reads its fields.
 */
class PostReceiptResultBean
