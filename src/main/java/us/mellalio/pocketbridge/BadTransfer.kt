package us.mellalio.pocketbridge

/** The device answered, but not with usable audio. */
class BadTransfer(message: String) : Exception(message)
