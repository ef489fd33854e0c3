package com.zalsarex.plugin

import android.database.Cursor
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.STREAM_EXTS

data class Row(
	val key: String,
	val startMs: Long,
	val durationS: Int,
	val ext: String,
	val bytes: Long,
	val sidecar: String,
) {
	/** The row's values, in the order of [COLUMNS]. */
	fun cells(): Array<Any?> = arrayOf(key, startMs, durationS, ext, bytes, sidecar)

	/**
	 * The recording this row names, or null unless the key splits into a date
	 * and a safe file name and the extension is a stream one.
	 */
	fun recording(): Recording? {
		val cut = key.split('/')
		if (cut.size != 2
			|| !DATE.matches(cut[0]) || !SAFE_NAME.matches(cut[1])
			|| cut[1] == "." || cut[1] == ".."
			|| ext !in STREAM_EXTS
		) {
			return null
		}
		return Recording(cut[0], cut[1], durationS, ext)
	}

	companion object {
		const val KEY = "key"
		const val START_MS = "start_ms"
		const val DURATION_S = "duration_s"
		const val EXT = "ext"
		const val BYTES = "bytes"
		const val SIDECAR = "sidecar"

		val COLUMNS = arrayOf(KEY, START_MS, DURATION_S, EXT, BYTES, SIDECAR)

		// The two parts a key must consist of before it names a recording.
		private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")
		private val SAFE_NAME = Regex("[A-Za-z0-9._-]+")

		/** Every row left in the cursor; a missing sidecar reads as empty. */
		fun all(cursor: Cursor): List<Row> {
			val at = COLUMNS.associateWith { cursor.getColumnIndexOrThrow(it) }
			val rows = mutableListOf<Row>()
			while (cursor.moveToNext()) {
				rows += Row(
					key = cursor.getString(at.getValue(KEY)),
					startMs = cursor.getLong(at.getValue(START_MS)),
					durationS = cursor.getInt(at.getValue(DURATION_S)),
					ext = cursor.getString(at.getValue(EXT)),
					bytes = cursor.getLong(at.getValue(BYTES)),
					sidecar = cursor.getString(at.getValue(SIDECAR)).orEmpty(),
				)
			}
			return rows
		}
	}
}
