package us.mellalio.pocketbridge

import java.io.IOException

/** The device itself didn't answer. */
class DeviceUnavailable(message: String) : IOException(message)
