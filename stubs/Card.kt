// Stand-in for the recorder's memory card: writes a disk image in FAT16, FAT32 or exFAT, the whole
// card or one MBR partition, holding given files in folders. It writes only what a card must hold
// for the app to read and delete files: no boot code, no exFAT up-case table or checksums.
package stubs

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.ZoneId

/** One file for the card: [path] below the root, '/' between folders. */
class CardFile(val path: String, val bytes: ByteArray, val created: Instant)

object Card {
    enum class Format { FAT16, FAT32, EXFAT }

    private const val SECTOR = 512

    /** Where a partitioned card's volume starts, in sectors. */
    const val PARTITION_START = 2048L

    private class Node(val name: String, val created: Instant, val bytes: ByteArray? = null) {
        val children = mutableListOf<Node>()
        var clusters = listOf<Long>()
        val directory get() = bytes == null
        val size get() = bytes?.size?.toLong() ?: 0L
    }

    /**
     * Writes [image] anew. [fragmented] leaves a free cluster after each cluster of a file, so
     * that its chain is not one run.
     */
    fun write(
        image: File,
        format: Format,
        files: List<CardFile>,
        label: String = "RECORDER",
        serial: Long = 0x1A2B3C4DL,
        partitioned: Boolean = false,
        fragmented: Boolean = false,
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        val oldest = files.minOfOrNull { it.created } ?: Instant.parse("2024-01-01T00:00:00Z")
        val root = Node("", oldest)
        for (f in files) {
            val parts = f.path.split('/')
            var dir = root
            for (part in parts.dropLast(1)) {
                dir = dir.children.firstOrNull { it.name == part && it.directory }
                    ?: Node(part, f.created).also { dir.children += it }
            }
            dir.children += Node(parts.last(), f.created, f.bytes)
        }
        image.delete()
        val sectors = when (format) { Format.FAT32 -> 80_000L; else -> 16_384L }
        val base = if (partitioned) PARTITION_START * SECTOR else 0L
        RandomAccessFile(image, "rw").use { raf ->
            raf.setLength(base + sectors * SECTOR)
            val disk = Disk(raf, base)
            if (format == Format.EXFAT) {
                ExFatWriter(disk, sectors, zone, fragmented).write(root, label, serial, partitioned)
            } else {
                FatWriter(disk, sectors, format == Format.FAT32, zone, fragmented).write(root, label, serial, partitioned)
            }
            if (partitioned) {
                val type = when (format) { Format.FAT16 -> 0x06; Format.FAT32 -> 0x0C; Format.EXFAT -> 0x07 }
                val mbr = le(SECTOR)
                // Only the partition type, first sector and length go into the MBR entry. The
                // status byte, both CHS address fields and the disk signature stay zero, where
                // partitioning tools fill in the CHS fields.
                mbr.put(446 + 4, type.toByte()).putInt(446 + 8, PARTITION_START.toInt()).putInt(446 + 12, sectors.toInt())
                mbr.putShort(510, 0xAA55.toShort())
                Disk(raf, 0).put(0, mbr.array())
            }
        }
    }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private class Disk(val raf: RandomAccessFile, val base: Long) {
        fun put(at: Long, bytes: ByteArray) {
            raf.seek(base + at)
            raf.write(bytes)
        }
    }

    /**
     * The cluster heap at byte [at] of [disk]: hands out clusters from 2 on, in order, a fragmented
     * file skipping one after each, and writes their bytes.
     */
    private class Heap(val disk: Disk, val at: Long, val clusterSize: Int, val count: Long, val fragmented: Boolean) {
        var next = 2L
        val fat = HashMap<Long, Long>()
        fun take(clusters: Long, file: Boolean): List<Long> = (0 until clusters).map {
            val c = next
            next += if (file && fragmented) 2 else 1
            check(c < count + 2) { "the card is full" }
            c
        }.also { chain -> chain.zipWithNext().forEach { (a, b) -> fat[a] = b }; chain.lastOrNull()?.let { fat[it] = -1 } }

        fun clustersFor(bytes: Long) = maxOf(1L, (bytes + clusterSize - 1) / clusterSize)

        /** Clusters for every folder and file below [dir], a folder taking [dirBytes]. */
        fun allocate(dir: Node, dirBytes: (Node) -> Long) {
            for (n in dir.children) {
                if (n.directory) {
                    n.clusters = take(clustersFor(dirBytes(n)), file = false)
                    allocate(n, dirBytes)
                } else if (n.size > 0) {
                    n.clusters = take(clustersFor(n.size), file = true)
                }
            }
        }

        fun put(chain: List<Long>, bytes: ByteArray) {
            for ((i, c) in chain.withIndex()) {
                val from = i * clusterSize
                if (from >= bytes.size) break
                disk.put(at + (c - 2) * clusterSize, bytes.copyOfRange(from, minOf(bytes.size, from + clusterSize)))
            }
        }
    }

    /** DOS date (high 16 bits) and time (low 16), and the hundredths past the even second. */
    private fun dos(at: Instant, zone: ZoneId): Pair<Int, Int> {
        val t = at.atZone(zone)
        val date = ((t.year - 1980) shl 9) or (t.monthValue shl 5) or t.dayOfMonth
        val time = (t.hour shl 11) or (t.minute shl 5) or (t.second / 2)
        return ((date shl 16) or time) to ((t.second % 2) * 100 + t.nano / 10_000_000)
    }

    private class FatWriter(
        val disk: Disk, val sectors: Long, val fat32: Boolean, val zone: ZoneId, fragmented: Boolean,
    ) {
        val perCluster = if (fat32) 1 else 2
        val clusterSize = perCluster * SECTOR
        val reserved = if (fat32) 32L else 1L
        val rootSectors = if (fat32) 0L else 512L * 32 / SECTOR
        val fatSectors: Long
        val heapAt: Long
        val count: Long
        val heap: Heap

        init {
            var fs = 1L
            while (true) {
                val n = (sectors - reserved - 2 * fs - rootSectors) / perCluster
                val need = ((n + 2) * (if (fat32) 4 else 2) + SECTOR - 1) / SECTOR
                if (need <= fs) break
                fs = need
            }
            fatSectors = fs
            heapAt = (reserved + 2 * fs + rootSectors) * SECTOR
            count = (sectors * SECTOR - heapAt) / clusterSize
            heap = Heap(disk, heapAt, clusterSize, count, fragmented)
        }

        fun write(root: Node, label: String, serial: Long, partitioned: Boolean) {
            if (fat32) root.clusters = heap.take(heap.clustersFor(entriesOf(root, true).size * 32L), file = false)
            heap.allocate(root) { entriesOf(it, false).size * 32L }
            val volumeLabel = label.uppercase().padEnd(11).take(11)
            val boot = le(SECTOR)
            boot.put(0, 0xEB.toByte()).put(1, 0x3C).put(2, 0x90.toByte())
            boot.position(3); boot.put("MSWIN4.1".toByteArray())
            boot.putShort(11, SECTOR.toShort()).put(13, perCluster.toByte()).putShort(14, reserved.toShort())
            boot.put(16, 2).putShort(17, (rootSectors * SECTOR / 32).toShort()).put(21, 0xF8.toByte())
            if (sectors < 65536) boot.putShort(19, sectors.toShort()) else boot.putInt(32, sectors.toInt())
            boot.putShort(24, 32).putShort(26, 64).putInt(28, if (partitioned) PARTITION_START.toInt() else 0)
            val tail = if (fat32) 64 else 36
            if (fat32) {
                boot.putInt(36, fatSectors.toInt()).putInt(44, root.clusters.first().toInt()).putShort(48, 1).putShort(50, 6)
            } else {
                boot.putShort(22, fatSectors.toShort())
            }
            boot.put(tail, 0x80.toByte()).put(tail + 2, 0x29).putInt(tail + 3, serial.toInt())
            boot.position(tail + 7); boot.put(volumeLabel.toByteArray()); boot.put((if (fat32) "FAT32   " else "FAT16   ").toByteArray())
            boot.putShort(510, 0xAA55.toShort())
            disk.put(0, boot.array())
            if (fat32) {
                // The backup boot sector goes to sector 6 as byte 50 says, but sector 7 is left
                // zero, where FAT32 formatters put a backup copy of the FSInfo sector.
                disk.put(6L * SECTOR, boot.array())
                val info = le(SECTOR).putInt(0, 0x41615252).putInt(484, 0x61417272)
                    .putInt(488, (count - heap.fat.size).toInt()).putInt(492, heap.next.toInt())
                info.putShort(510, 0xAA55.toShort())
                disk.put(SECTOR.toLong(), info.array())
            }
            val table = le((fatSectors * SECTOR).toInt())
            val end = if (fat32) 0x0FFFFFFF else 0xFFFF
            fun set(c: Long, v: Long) = if (fat32) table.putInt((c * 4).toInt(), v.toInt()) else table.putShort((c * 2).toInt(), v.toInt().toShort())
            set(0, end - 7L)
            set(1, end.toLong())
            for ((c, n) in heap.fat) set(c, if (n < 0) end.toLong() else n)
            for (copy in 0 until 2) disk.put((reserved + copy * fatSectors) * SECTOR, table.array())
            // The root: a fixed region on FAT16, a chain of clusters on FAT32.
            val rootBytes = directory(root, true, volumeLabel, 0)
            if (fat32) heap.put(root.clusters, rootBytes) else disk.put((reserved + 2 * fatSectors) * SECTOR, rootBytes)
            writeTree(root, 0)
        }

        fun writeTree(dir: Node, parent: Long) {
            for (n in dir.children) {
                if (n.directory) {
                    heap.put(n.clusters, directory(n, false, null, parent))
                    writeTree(n, n.clusters.first())
                } else {
                    heap.put(n.clusters, n.bytes!!)
                }
            }
        }

        /** The 32-byte records of a folder, long-name records before each short one. */
        fun entriesOf(dir: Node, root: Boolean): List<ByteArray> {
            val out = mutableListOf<ByteArray>()
            if (root) out += ByteArray(32) else repeat(2) { out += ByteArray(32) }
            val taken = HashSet<String>()
            for (n in dir.children) {
                val short = shortName(n.name, taken)
                if (!isShort(n.name)) out += longName(n.name, short)
                out += record(short, n, if (n.directory) 0x10 else 0x20)
            }
            return out
        }

        fun directory(dir: Node, root: Boolean, label: String?, parent: Long): ByteArray {
            val records = entriesOf(dir, root).toMutableList()
            if (root) {
                records[0] = record(label!!, dir, 0x08, 0)
            } else {
                records[0] = record(".          ", dir, 0x10, dir.clusters.first())
                records[1] = record("..         ", dir, 0x10, parent)
            }
            val out = ByteArray(if (root && !fat32) (rootSectors * SECTOR).toInt() else records.size * 32)
            records.forEachIndexed { i, r -> r.copyInto(out, i * 32) }
            return out
        }

        fun record(short: String, n: Node, attributes: Int, first: Long = n.clusters.firstOrNull() ?: 0): ByteArray {
            val (stamp, hundredths) = dos(n.created, zone)
            val b = le(32)
            b.put(short.toByteArray(Charsets.ISO_8859_1), 0, 11)
            b.put(11, attributes.toByte()).put(13, hundredths.toByte()).putInt(14, stamp).putShort(18, (stamp shr 16).toShort())
            b.putShort(20, (first shr 16).toShort()).putInt(22, stamp).putShort(26, first.toShort())
            b.putInt(28, n.size.toInt())
            return b.array()
        }

        fun isShort(name: String) = Regex("[A-Z0-9_]{1,8}(\\.[A-Z0-9_]{1,3})?").matches(name)

        /** An 8.3 name of 11 characters: the name itself when it is one, else BASE~N.EXT. */
        fun shortName(name: String, taken: MutableSet<String>): String {
            fun clean(s: String) = s.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' || it == '_' }
            val ext = clean(name.substringAfterLast('.', "")).take(3).padEnd(3)
            if (isShort(name)) return (name.substringBefore('.').padEnd(8) + ext).also { taken += it }
            val stem = clean(name.substringBeforeLast('.')).take(6).ifEmpty { "FILE" }
            var i = 1
            while (true) {
                val short = ("$stem~$i").padEnd(8) + ext
                if (taken.add(short)) return short
                i++
            }
        }

        fun longName(name: String, short: String): List<ByteArray> {
            val sum = short.toByteArray(Charsets.ISO_8859_1).fold(0) { acc, b ->
                (((acc and 1) shl 7) + (acc shr 1) + (b.toInt() and 0xFF)) and 0xFF
            }
            val chars = name.toCharArray().toMutableList()
            if (chars.size % 13 != 0) chars += '\u0000'
            while (chars.size % 13 != 0) chars += '\uFFFF'
            val count = chars.size / 13
            return (count downTo 1).map { seq ->
                val b = le(32)
                b.put(0, (seq or if (seq == count) 0x40 else 0).toByte()).put(11, 0x0F).put(13, sum.toByte())
                val offsets = (0 until 5).map { 1 + it * 2 } + (0 until 6).map { 14 + it * 2 } + (0 until 2).map { 28 + it * 2 }
                offsets.forEachIndexed { i, at -> b.putShort(at, chars[(seq - 1) * 13 + i].code.toShort()) }
                b.array()
            }
        }
    }

    private class ExFatWriter(val disk: Disk, val sectors: Long, val zone: ZoneId, fragmented: Boolean) {
        val shift = 1
        val clusterSize = SECTOR shl shift
        val fatOffset = 128L
        val count: Long
        val fatLength: Long
        val heapOffset: Long
        val heap: Heap

        init {
            // Sized for every cluster past the FAT's start, a few more than the heap will hold.
            fatLength = ((((sectors - fatOffset) shr shift) + 2) * 4 + SECTOR - 1) / SECTOR
            heapOffset = fatOffset + fatLength
            count = (sectors - heapOffset) shr shift
            heap = Heap(disk, heapOffset * SECTOR, clusterSize, count, fragmented)
        }

        fun write(root: Node, label: String, serial: Long, partitioned: Boolean) {
            val bitmapBytes = (count + 7) / 8
            val bitmap = heap.take(heap.clustersFor(bitmapBytes), file = false)
            root.clusters = heap.take(heap.clustersFor((2 + setsOf(root).sumOf { it.size }) * 32L), file = false)
            heap.allocate(root) { setsOf(it).sumOf { set -> set.size } * 32L }

            val boot = le(SECTOR)
            boot.put(0, 0xEB.toByte()).put(1, 0x76).put(2, 0x90.toByte())
            boot.position(3); boot.put("EXFAT   ".toByteArray())
            boot.putLong(64, if (partitioned) PARTITION_START else 0).putLong(72, sectors)
            boot.putInt(80, fatOffset.toInt()).putInt(84, fatLength.toInt()).putInt(88, heapOffset.toInt())
            boot.putInt(92, count.toInt()).putInt(96, root.clusters.first().toInt()).putInt(100, serial.toInt())
            // PercentInUse at byte 112 stays zero rather than holding the share of clusters in
            // use, or 0xFF for unknown, as exFAT defines it.
            boot.putShort(104, 0x0100).putShort(106, 0).put(108, 9).put(109, shift.toByte()).put(110, 1).put(111, 0x80.toByte())
            boot.putShort(510, 0xAA55.toShort())
            disk.put(0, boot.array())
            // Only sectors 0 and 12 of the two boot regions are written. Sectors 1 to 11 and 13 to
            // 23 stay zero, where exFAT keeps eight extended boot sectors, each ending in its own
            // signature, then the OEM parameters and the checksum sector.
            disk.put(12L * SECTOR, boot.array())

            val fat = le((fatLength * SECTOR).toInt()).putInt(0, 0xFFFFFFF8.toInt()).putInt(4, -1)
            for ((c, n) in heap.fat) fat.putInt((c * 4).toInt(), n.toInt())
            disk.put(fatOffset * SECTOR, fat.array())

            val bits = ByteArray(bitmapBytes.toInt())
            for (c in 2 until heap.next) if (c in heap.fat) bits[((c - 2) / 8).toInt()] = (bits[((c - 2) / 8).toInt()].toInt() or (1 shl ((c - 2) % 8).toInt())).toByte()
            heap.put(bitmap, bits)

            val labelEntry = le(32).put(0, 0x83.toByte()).put(1, label.take(11).length.toByte())
            label.take(11).forEachIndexed { i, ch -> labelEntry.putShort(2 + i * 2, ch.code.toShort()) }
            val bitmapEntry = le(32).put(0, 0x81.toByte()).putInt(20, bitmap.first().toInt()).putLong(24, bitmapBytes)
            heap.put(root.clusters, (listOf(labelEntry.array(), bitmapEntry.array()) + setsOf(root).flatten()).join())
            writeTree(root)
        }

        fun writeTree(dir: Node) {
            for (n in dir.children) {
                heap.put(n.clusters, if (n.directory) setsOf(n).flatten().join() else n.bytes!!)
                if (n.directory) writeTree(n)
            }
        }

        fun List<ByteArray>.join(): ByteArray = fold(ByteArray(0)) { a, b -> a + b }

        /** One entry set a child: File, Stream Extension, and a File Name entry per 15 characters. */
        fun setsOf(dir: Node): List<List<ByteArray>> = dir.children.map { n ->
            val names = n.name.chunked(15)
            val (stamp, tenMs) = dos(n.created, zone)
            val quarters = zone.rules.getOffset(n.created).totalSeconds / 900
            // The last-accessed time at byte 16 gets a stamp, but its UTC offset at byte 24 stays
            // zero. In exFAT that marks the offset as not valid, while the created and modified
            // times carry theirs.
            val file = le(32).put(0, 0x85.toByte()).put(1, (1 + names.size).toByte())
                .putShort(4, (if (n.directory) 0x10 else 0x20).toShort())
                .putInt(8, stamp).putInt(12, stamp).putInt(16, stamp).put(20, tenMs.toByte()).put(21, tenMs.toByte())
                .put(22, (0x80 or (quarters and 0x7F)).toByte()).put(23, (0x80 or (quarters and 0x7F)).toByte())
            val contiguous = n.clusters.zipWithNext().all { (a, b) -> b == a + 1 }
            val length = if (n.directory) n.clusters.size.toLong() * clusterSize else n.size
            // The name hash at bytes 4 and 5 stays zero. exFAT defines it as a hash over the
            // up-cased name that drivers compare before reading the name entries, so a driver that
            // checks it finds no file by name.
            val stream = le(32).put(0, 0xC0.toByte()).put(1, (1 or if (contiguous) 2 else 0).toByte())
                .put(3, n.name.length.toByte()).putLong(8, length)
                .putInt(20, (n.clusters.firstOrNull() ?: 0L).toInt()).putLong(24, length)
            listOf(file.array(), stream.array()) + names.map { part ->
                val b = le(32).put(0, 0xC1.toByte())
                part.forEachIndexed { i, ch -> b.putShort(2 + i * 2, ch.code.toShort()) }
                b.array()
            }
        }
    }
}

/** Recordings for the card: plain silent frames of the length asked. */
object Audio {
    /** MPEG-1 Layer III, 128 kbps, 44.1 kHz, mono: 417-byte frames of 1152 samples. */
    fun mp3(seconds: Int): ByteArray {
        // Every frame is 417 bytes and none is padded. A 128 kbps stream at 44.1 kHz averages 1152
        // / 8 × 128000 / 44100 ≈ 417.96 bytes a frame, so an encoder pads most frames to 418, and
        // these recordings run slightly below 128 kbps.
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC0.toByte() }
        // The frame count rounds up to whole frames of 1152 samples. For 3 seconds, (132300 +
        // 1151) / 1152 = 115 frames, that is 132480 samples, just over 3 seconds.
        return (0 until (seconds * 44_100 + 1151) / 1152).fold(ByteArray(0)) { all, _ -> all + frame }
    }

    /** AAC-LC in ADTS at 16 kHz, mono: one block of 1024 samples a frame. */
    fun aac(seconds: Int): ByteArray {
        val frame = us.mellalio.pocketbridge.Adts.header(100, 16_000, 1) + ByteArray(100)
        return (0 until (seconds * 16_000 + 1023) / 1024).fold(ByteArray(0)) { all, _ -> all + frame }
    }
}
