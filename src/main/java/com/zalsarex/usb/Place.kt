package com.zalsarex.usb

/** Where one file lives: its directory entries and its first cluster. */
class Place(val entries: List<Long>, val first: Long, val contiguous: Boolean)
