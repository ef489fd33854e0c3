/*
 * Pairs a count on the drive with a list of recordings.
 */
package com.zalsarex.usb

import us.mellalio.pocketbridge.Recording

class Freeable(val onDrive: Int, val safe: List<Recording>)
