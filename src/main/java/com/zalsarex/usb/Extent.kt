package com.zalsarex.usb

/** A run of `count` clusters starting at cluster `first`. */
class Extent(val first: Long, val count: Long)
