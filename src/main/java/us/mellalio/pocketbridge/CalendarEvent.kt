/*
 * Holds an event's title, its start and end as epoch milliseconds, and its attendees, and turns
 * them into a JSON object with UTC ISO-8601 times.
 */
package us.mellalio.pocketbridge

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

data class CalendarEvent(
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val attendees: List<Attendee>,
) {
    fun json(): JSONObject {
        // Builds a new formatter on each call, set to UTC with a literal Z, so 0 ms gives
        // 1970-01-01T00:00:00Z.
        fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

        // Attendees keep their list order in the JSON array.
        return JSONObject()
            .put("title", title)
            .put("start_utc", iso(startMs))
            .put("end_utc", iso(endMs))
            .put(
                "attendees",
                JSONArray(
                    attendees.map { a ->
                        JSONObject()
                            .put("name", a.name)
                            .put("email", a.email)
                            .put("response", a.response)
                            .put("self", a.self)
                    },
                ),
            )
    }
}
