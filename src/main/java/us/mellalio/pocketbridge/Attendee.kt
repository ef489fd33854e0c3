/*
 * One event guest; response defaults to empty and self to false.
 */
package us.mellalio.pocketbridge

data class Attendee(val name: String, val email: String, val response: String = "", val self: Boolean = false)
