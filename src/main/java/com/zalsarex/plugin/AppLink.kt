package com.zalsarex.plugin

/** The link to the app, over its channel. */
interface AppLink {

    /** Null when the app has no owner print to answer. */
    fun ownerPrint(): OwnerPrintAnswer?

    /** Null when the app has no calendar answer. */
    fun eventsAhead(): List<EventTimes>?
}
