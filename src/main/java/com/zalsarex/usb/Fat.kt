/*
 * Reads a FAT16 or FAT32 volume from its boot sector. The companion checks the sector's fixed
 * fields, then derives byte offsets for the FAT copies, the root directory and the cluster heap;
 * the cluster count alone decides between FAT16 and FAT32. Directory records become Found items,
 * with long-name records joined to their 8.3 record by checksum. Deleting marks every record of a
 * file 0xE5, zeroes its chain in each FAT copy and, on FAT32, raises the FSInfo free count.
 */
package com.zalsarex.usb

import java.io.IOException
import java.time.Instant
import java.time.ZoneId

/**
 * FAT16 or FAT32 volume described by its boot sector [boot]; FAT12 is refused.
 */
class Fat private constructor(
    io: Bytes,
    zone: ZoneId,
    private val g: Geometry,
    boot: ByteArray,
) : ClusterVolume(io, zone, g.layout) {
    private val b = le(boot)

    /**
     * The serial sits at offset 67 on FAT32 and 39 on FAT16, and is read as an unsigned 32-bit
     * value.
     */
    override val serial = Volumes.serial(b.getInt(if (g.fat32) 67 else 39).toLong() and 0xffffffffL)
    override val label = String(boot, if (g.fat32) 71 else 43, 11, Charsets.US_ASCII).trim()

    constructor(io: Bytes, zone: ZoneId, boot: ByteArray) : this(io, zone, geometry(boot), boot)

    companion object {
        // The sector is accepted only if all of these hold: 0xAA55 at offset 510, a leading 0xEB
        // or 0xE9, 512 to 4096 bytes per sector, a nonzero power-of-two cluster size and one or
        // two FAT copies. For example, 8 sectors per cluster passes because 7 and 8 is 0.
        fun recognises(boot: ByteArray): Boolean {
            val b = le(boot)
            return b.getShort(510).toInt().and(0xffff) == 0xaa55 &&
                boot[0].toInt().and(0xff) in listOf(0xeb, 0xe9) &&
                b.getShort(11).toInt().and(0xffff) in listOf(512, 1024, 2048, 4096) &&
                boot[13].toInt().and(0xff)
                    .let { it != 0 && (it - 1) and it == 0 } &&
                boot[16].toInt().and(0xff) in 1..2
        }

        // Example: 512-byte sectors, 8 per cluster, 32 reserved, 2 copies of 1000 sectors gives
        // rootAt (32+2000)*512 = 1040384. With no root entries (FAT32), heapAt equals rootAt.
        private fun geometry(boot: ByteArray): Geometry {
            val b = le(boot)
            val sector = b.getShort(11).toLong() and 0xffff
            val cluster = sector * (boot[13].toInt().and(0xff))
            val reserved = b.getShort(14).toLong() and 0xffff
            val copies = boot[16].toInt().and(0xff)
            val rootEntries = b.getShort(17).toLong() and 0xffff
            // The 16-bit field is zero on FAT32, so the 32-bit field at 36 is used instead.
            val sectorsPerFat = (b.getShort(22).toLong() and 0xffff)
                .let { if (it != 0L) it else b.getInt(36).toLong() and 0xffffffffL }
            val allSectors = (b.getShort(19).toLong() and 0xffff)
                .let { if (it != 0L) it else b.getInt(32).toLong() and 0xffffffffL }

            val rootAt = (reserved + copies * sectorsPerFat) * sector
            // The root area is rounded up to whole sectors: 1000 bytes with 512-byte sectors
            // becomes 1024.
            val heapAt = rootAt + (rootEntries * ENTRY + sector - 1) / sector * sector
            val clusters = (allSectors * sector - heapAt) / cluster

            // Fewer than 4085 clusters means FAT12, which is refused before any Fat is built.
            if (clusters < 4085) {
                throw IOException("FAT12 (a volume under 16 MB) is not read")
            }
            return Geometry(
                sector, copies, reserved * sector, sectorsPerFat * sector, rootAt, heapAt, clusters,
                cluster,
            )
        }
    }
    private class Geometry(
        val sector: Long,
        val fats: Int,
        val fatAt: Long,
        val fatSize: Long,
        val rootAt: Long,
        val heapAt: Long,
        val clusterCount: Long,
        cluster: Long,
    ) {
        /**
         * From 65525 clusters on, each FAT entry is 4 bytes; below that it is 2.
         */
        val fat32: Boolean = clusterCount >= 65525
        val entryBytes = if (fat32) 4 else 2
        val layout =
            ClusterLayout(
                cluster,
                heapAt,
                clusterCount,
                fatAt,
                if (fat32) 28 else 16,
            )
    }

    /**
     * The FAT32 root is a cluster chain starting at the cluster stored at offset 44. The FAT16
     * root is the fixed area between the FATs and the heap.
     */
    override fun root(): List<LongRange> =
        if (g.fat32) {
            runs(extents(b.getInt(44).toLong() and 0xffffffffL, Long.MAX_VALUE, false))
        } else {
            listOf(g.rootAt until g.heapAt)
        }

    /**
     * Long-name records collect until the 8.3 record they belong to. A deleted record or a volume
     * label drops any pending run.
     */
    override fun listing(entries: List<Entry>): List<Found> {
        val out = mutableListOf<Found>()
        val lfn = mutableListOf<Entry>()
        for (e in entries) {
            val attributes = e.bytes[11].toInt().and(0xff)
            if (e.type == 0xe5) {
                lfn.clear()
                continue
            }
            if (attributes == 0x0f) {
                lfn += e
                continue
            }
            if (attributes and 0x08 != 0) {
                lfn.clear()
                continue
            }

            val short = shortName(e.bytes)
            val name = longName(lfn, e.bytes) ?: short
            val f = le(e.bytes)
            // The first cluster joins the high word at 20 with the low word at 26, so 0x0002 and
            // 0x0010 give 0x20010.
            val first = (f.getShort(20).toLong() and 0xffff shl 16) or
                (f.getShort(26).toLong() and 0xffff)
            // Long-name positions come first, so delete can mark every record of the file.
            val place = Place((lfn.map { it.at } + e.at), first, false)
            lfn.clear()
            // The dot entries are skipped only after lfn is cleared, so their records never join
            // the next name.
            if (short == "." || short == "..") continue
            out +=
                Found(
                    name,
                    attributes and 0x10 != 0,
                    f.getInt(28).toLong() and 0xffffffffL,
                    time(f.getShort(16), f.getShort(14), e.bytes[13].toInt().and(0xff)),
                    time(f.getShort(24), f.getShort(22), 0),
                    place,
                )
        }
        return out
    }

    /**
     * Flag bit 0x08 lowercases the base and 0x10 the extension. "README" and "TXT" with flags 0x18
     * give "readme.txt"; a blank extension gives no dot.
     */
    private fun shortName(e: ByteArray): String {
        val flags = e[12].toInt()
        val name = String(e, 0, 8, Charsets.ISO_8859_1).trimEnd()
        val ext = String(e, 8, 3, Charsets.ISO_8859_1).trimEnd()

        /** A leading 0x05 stands in for 0xE5 and is restored here */
        val base = if (name.startsWith('\u0005')) '\u00e5' + name.substring(1) else name
        val body = if (flags and 8 != 0) base.lowercase() else base
        val tail = if (flags and 16 != 0) ext.lowercase() else ext
        return if (tail.isEmpty()) body else "$body.$tail"
    }

    private fun longName(entries: List<Entry>, bs: ByteArray): String? {
        if (entries.isEmpty()) return null

        /** A run of name records whose sum does not match the 8.3 entry behind it is an orphan and is ignored */
        val sum = (0 until 11).fold(0) { acc, i ->
            (((acc and 1) shl 7) + (acc shr 1) + (bs[i].toInt().and(0xff))) and 0xff
        }
        if (entries.any { it.bytes[13].toInt().and(0xff) != sum }) return null
        val text = StringBuilder()
        // Records are stored last part first, so reading them in reverse restores the order. The
        // three ranges hold 13 UTF-16 characters per record, and the text ends at the first NUL.
        for (e in entries.asReversed()) {
            for (range in listOf(1 until 11, 14 until 26, 28 until 32)) {
                text.append(String(e.bytes, range.first, range.count(), Charsets.UTF_16LE))
            }
        }
        return text.toString().substringBefore('\u0000')
    }

    /** FAT date and time words, read in the volume's zone. */
    private fun time(date: Short, time: Short, tenMs: Int): Instant =
        local((date.toLong().and(0xffff) shl 16) or time.toLong().and(0xffff), tenMs)
            .atZone(zone)
            .toInstant()

    /**
     * Zeroing entryBytes per cluster in each extent, a 10-cluster extent on FAT32 writes 40 zero
     * bytes into each FAT copy.
     */
    override fun delete(file: VolumeFile) {
        rewrite(file.place.entries) { data, position -> data[position] = 0xe5.toByte() }
        val chain = extents(file.place.first, Long.MAX_VALUE, false)
        for (copy in 0 until g.fats) {
            for (e in chain) {
                io.write(fatEntry(e.first, g.fatAt + copy * g.fatSize), ByteArray((e.count * g.entryBytes).toInt()))
            }
        }

        /** Add the freed clusters to the FSInfo free count, if it is kept. */
        val freed = chain.sumOf { it.count }
        if (g.fat32 && freed > 0) {
            // The FSInfo sector number is at offset 48. The count is changed only when both
            // signatures match, and it is left as is when it reads 0xFFFFFFFF.
            val info = (b.getShort(48).toLong() and 0xffff) * g.sector
            if (io.u32(info) == 0x41615252L && io.u32(info + 484) == 0x61417272L) {
                val free = io.u32(info + 488)
                if (free != 0xffffffffL) {
                    io.write(info + 488, le(ByteArray(4)).putInt((free + freed).toInt()).array())
                }
            }
        }
    }
}
