/*
 * Tests reading and deleting on FAT16, FAT32 and exFAT card images, each written with a long-named
 * file, a short-named file and a settings file. Each test opens the image through Volumes and
 * checks the result against raw image bytes, read or patched at fixed boot-sector and directory
 * offsets. The tests cover whole and partitioned cards, format choice and refusal, long-name
 * checksums, and freeing clusters in both FATs along with the FAT32 free count. They also cover
 * exFAT bitmap, entry and dirty-flag handling, and cluster chains that loop or end early.
 */
package com.zalsarex.usb

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.Audio
import stubs.Card
import stubs.CardFile

/** The file systems the recorder's card may carry, read and deleted from as the app does. */
class VolumeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val zone = ZoneId.of("Europe/Berlin")
    /**
     * An odd second with a half-second fraction, which the FAT test expects back exactly as the
     * file's creation time.
     */
    private val long = CardFile("RECORD/Meeting notes.mp3", Audio.mp3(1), Instant.parse("2026-12-10T09:00:01.50Z"))
    private val short = CardFile("RECORD/REC0002.MP3", Audio.mp3(2), Instant.parse("2026-12-11T10:00:00Z"))
    private val settings = CardFile("SETTINGS.TXT", "TIME:08:00 01/01/2020\r\n".toByteArray(), Instant.parse("2026-01-01T00:00:00Z"))

    private fun card(format: Card.Format, partitioned: Boolean = false, fragmented: Boolean = true): File =
        tmp.newFile().also { Card.write(it, format, listOf(long, short, settings), partitioned = partitioned, fragmented = fragmented, zone = zone) }

    private fun open(image: File) = Volumes.open(ImageDevice(image), zone)

    private fun read(image: File, at: Long, n: Int) =
        ByteArray(n).also { b -> RandomAccessFile(image, "r").use { it.seek(at); it.readFully(b) } }

    /**
     * Masks off the sign, so values of 2^31 and above stay positive.
     */
    private fun u32(image: File, at: Long) = le(read(image, at, 4)).int.toLong() and 0xFFFFFFFFL
    private fun u16(image: File, at: Long) = le(read(image, at, 2)).short.toInt() and 0xFFFF

    private fun patch(image: File, at: Long, bytes: ByteArray) =
        RandomAccessFile(image, "rw").use { it.seek(at); it.write(bytes) }

    @Test
    fun fatCardsReadWholeOrPartitionedWithFragmentedFiles() {
        // Runs all four combinations of FAT16 or FAT32, each on a whole card and a partitioned
        // one.
        for (format in listOf(Card.Format.FAT16, Card.Format.FAT32)) for (partitioned in listOf(false, true)) {
            val volume = open(card(format, partitioned))
            assertEquals("RECORDER", volume.label)
            assertEquals("1A2B-3C4D", volume.serial)
            val files = volume.files().associateBy { it.path }
            assertEquals(setOf("RECORD/Meeting notes.mp3", "RECORD/REC0002.MP3", "SETTINGS.TXT"), files.keys)
            for (f in listOf(long, short, settings)) assertArrayEquals("$format ${f.path}", f.bytes, volume.bytes(files.getValue(f.path)))
            assertEquals(long.created, files.getValue(long.path).created)
        }
    }

    @Test
    fun aPartitionWinsOverAWholeCardAndOthersAreRefused() {
        val image = card(Card.Format.EXFAT, partitioned = true)
        // A FAT boot sector over the MBR, its partition table kept.
        patch(image, 0, read(card(Card.Format.FAT16), 0, 446))
        // The boot code over sector 0 stops before the partition table at byte 446, so both a
        // whole-card FAT and the exFAT partition look valid, and the partition is chosen.
        assertTrue(open(image) is ExFat)

        val fat12 = card(Card.Format.FAT16)
        // Offset 19 holds the 16-bit total sector count; 4000 sectors give fewer than 4085
        // clusters, so the volume counts as FAT12 and is refused.
        patch(fat12, 19, le(ByteArray(2)).putShort(4000).array())
        assertTrue(assertThrows(IOException::class.java) { open(fat12) }.message!!.contains("FAT12"))
        // A 1 MiB image that carries no boot sector of any known format.
        val blank = tmp.newFile().also { RandomAccessFile(it, "rw").use { f -> f.setLength(1 shl 20) } }
        assertThrows(IOException::class.java) { open(blank) }
    }

    @Test
    fun aLongNameWithAnotherChecksumGivesWayToTheShortName() {
        val image = card(Card.Format.FAT16)
        assertTrue(open(image).files().any { it.path == "RECORD/Meeting notes.mp3" })
        // Finds the long-name entry by its first five UTF-16 characters, which begin one byte
        // after the entry's ordinal byte.
        val at = String(read(image, 0, image.length().toInt()), Charsets.ISO_8859_1)
            .indexOf(String("Meeti".toByteArray(Charsets.UTF_16LE), Charsets.ISO_8859_1)) - 1
        // Byte 13 of a long-name entry is the short name's checksum; adding one breaks the match,
        // so the reader falls back to the 8.3 name.
        patch(image, at + 13L, byteArrayOf((read(image, at + 13L, 1)[0] + 1).toByte()))
        assertTrue(open(image).files().any { it.path == "RECORD/MEETIN~1.MP3" })
    }

    @Test
    fun fatDeleteFreesTheChainInEveryCopyAndCountsItFree() {
        val image = card(Card.Format.FAT32)
        val volume = open(image)
        val file = volume.files().single { it.path == long.path }
        // FAT32 boot sector fields: reserved sectors at 14, sectors per FAT at 36, FSInfo sector
        // at 48, with the free cluster count 488 bytes into FSInfo.
        val fatAt = u16(image, 14) * 512L
        val fatSize = u32(image, 36) * 512
        val info = u16(image, 48) * 512L
        // Follows four-byte entries from the first cluster and stops at an end mark of 0x0FFFFFF8
        // or above.
        val chain = generateSequence(file.place.first) { c -> u32(image, fatAt + c * 4).takeIf { it < 0x0FFFFFF8 } }.toList()
        assertTrue(chain.size > 1)
        val free = u32(image, info + 488)

        volume.delete(file)
        // Checks both FAT copies, the second starting fatSize bytes after the first.
        for (copy in 0..1) for (c in chain) assertEquals(0L, u32(image, fatAt + copy * fatSize + c * 4))
        // The free count rises by exactly the number of freed clusters.
        assertEquals(free + chain.size, u32(image, info + 488))
        val left = open(image)
        assertEquals(setOf(short.path, settings.path), left.files().map { it.path }.toSet())
        assertArrayEquals(short.bytes, left.bytes(left.files().single { it.path == short.path }))
    }

    @Test
    fun exFatDeleteClearsItsEntriesAndBitsAndKeepsTheDirtyFlag() {
        val image = card(Card.Format.EXFAT, fragmented = false)
        // exFAT fields: cluster heap offset in sectors at 88, and at 109 the shift giving sectors
        // per cluster.
        val heap = u32(image, 88) * 512
        val clusterSize = 512L shl read(image, 109, 1)[0].toInt()
        val bitmap = heap // The stand-in puts the bitmap in cluster 2.
        val before = read(image, bitmap, 64)
        val volume = open(image)
        val file = volume.files().single { it.path == long.path }
        // Unfragmented, so the file fills ceil(size / clusterSize) consecutive clusters from its
        // first.
        val clusters = (file.place.first until file.place.first + (file.size + clusterSize - 1) / clusterSize).toSet()

        volume.delete(file)
        val after = read(image, bitmap, 64)
        for (bit in 0 until 64 * 8) {
            val was = before[bit / 8].toInt() shr (bit % 8) and 1
            val now = after[bit / 8].toInt() shr (bit % 8) and 1
            // Bit n stands for cluster n + 2, since exFAT numbers clusters from 2; only the file's
            // bits drop to 0.
            assertEquals("bit $bit", if (bit + 2L in clusters) 0 else was, now)
        }
        // The high bit of an entry's type byte marks it in use, so every entry of the file's set
        // must have it cleared.
        for (at in file.place.entries) assertEquals(0, read(image, at, 1)[0].toInt() and 0x80)
        // Bit 1 of the volume flags at 0x6a is the dirty flag, and a delete on a clean volume
        // leaves it clear.
        assertEquals(0, u16(image, 0x6a) and 2)

        // Sets the dirty flag beforehand; the next delete must leave set a flag that it did not
        // set.
        patch(image, 0x6a, byteArrayOf(2, 0))
        open(image).let { v -> v.delete(v.files().single { it.path == short.path }) }
        assertEquals(2, u16(image, 0x6a) and 2)
        assertEquals(listOf(settings.path), open(image).files().map { it.path })
    }

    @Test
    fun aLoopingChainIsRefusedAndAShortOneFailsTheRead() {
        val image = card(Card.Format.FAT16)
        // FAT16 fields: reserved sectors at 14 and sectors per FAT at 22; the fixed root directory
        // follows the two FATs.
        val reserved = u16(image, 14).toLong()
        val fatSize = u16(image, 22).toLong()
        val root = (reserved + 2 * fatSize) * 512
        // Scans 512 root entries for RECORD's 11-byte, space-padded name.
        val entry = (0 until 512).map { root + it * 32 }.single { String(read(image, it, 11), Charsets.ISO_8859_1) == "RECORD     " }
        // The entry's first cluster is at byte 26.
        val cluster = u16(image, entry + 26)
        // Points the directory's first cluster at itself in its two-byte FAT16 entry, so the chain
        // never ends.
        patch(image, reserved * 512 + cluster * 2, le(ByteArray(2)).putShort(cluster.toShort()).array())
        assertTrue(assertThrows(IOException::class.java) { open(image).files() }.message!!.contains("loops"))

        val cut = card(Card.Format.FAT16)
        val first = open(cut).files().single { it.path == long.path }.place.first
        // Writes 0xFFFF, an end mark, into the first cluster's entry, so the chain stops after one
        // cluster, short of what the file's size needs.
        patch(cut, reserved * 512 + first * 2, le(ByteArray(2)).putShort(-1).array())
        val volume = open(cut)
        assertThrows(IOException::class.java) { volume.bytes(volume.files().single { it.path == long.path }) }
    }
}
