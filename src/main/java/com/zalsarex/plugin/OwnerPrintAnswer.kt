package com.zalsarex.plugin

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An owner-print answer: the model its print decoded and the float vector that
 *  attests it. The vector travels as raw big-endian FLOAT bytes and is decoded back
 *  to floats here. */
class OwnerPrintAnswer(val model: String, val vector: FloatArray) {
    /** The two cells this answer occupies on a row, in [COLUMNS] order. */
    fun cells(): Array<Any> = arrayOf(model, encode(vector))

    companion object {
        const val MODEL = "model"
        const val VECTOR = "vector"

        // Same order as cells(): the model first, then the vector's bytes.
        val COLUMNS: Array<String> = arrayOf(MODEL, VECTOR)

        /** The vector as raw big-endian FLOAT bytes. */
        fun encode(vector: FloatArray): ByteArray {
            // Four bytes per float, so a three-float vector encodes to 12 bytes.
            val buf = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.BIG_ENDIAN)
            for (v in vector) buf.putFloat(v)
            return buf.array()
        }

        /** The big-endian bytes back to floats. */
        fun decode(bytes: ByteArray): FloatArray {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            // Bytes short of a whole float are dropped: 10 bytes give two floats. of() passes only
            // whole multiples of four.
            return FloatArray(bytes.size / 4) { buf.float }
        }

        /** The answer a row's two columns carry, or null if either is absent or
         *  the vector is not a whole, non-zero number of floats. */
        fun of(model: String?, vector: ByteArray?): OwnerPrintAnswer? =
            if (model.isNullOrEmpty() || vector == null || vector.size < 4 || vector.size % 4 != 0) null
            else OwnerPrintAnswer(model, decode(vector))
    }
}
