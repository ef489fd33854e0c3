package com.zalsarex.usb

import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.HashMap
import java.util.HashSet

/** The part of a cluster-based filesystem that does not depend on its format: the
  * FAT, chains of clusters, the listing of a folder of fixed-length records, and
  * reading and writing files. What the records mean is the format's business. */
abstract class ClusterVolume(
  protected val io: Bytes,
  protected val zone: ZoneId,
  private val layout: ClusterLayout,
) : Volume {
  protected val clusterSize = layout.clusterSize
  private val fatEntryBytes = if (layout.fatBits == 16) 2 else 4
  private val fatMask = (1L shl layout.fatBits) - 1L
  /**
   * Entries at or above this end a chain: 0xFFF8 for a 16-bit FAT, 0xFFFFFFF8 for a 32-bit one.
   */
  private val endOfChain = fatMask - 7
  private val fat = HashMap<Long, ByteArray>()

  /**
   * Clusters are numbered from 2, so cluster 2 lies at heapAt.
   */
  protected fun at(cluster: Long) = layout.heapAt + (cluster - 2) * clusterSize

  protected fun fatEntry(cluster: Long, fatAt: Long = layout.fatAt) = fatEntryBytes * cluster + fatAt

  /** The cluster after [cluster] in its chain; the FAT is read and kept a block at a time. */
  private fun next(cluster: Long): Long {
    val at = fatEntry(cluster)
    // The read is aligned down to a 64 KiB block. For example, an entry at byte 70000 is read from
    // the block at 65536, at offset 4464.
    val window = at / FAT_READ * FAT_READ
    val b = le(fat.getOrPut(window) { io.read(window, FAT_READ.toInt()) })
    val i = (at - window).toInt()
    val raw = if (fatEntryBytes == 2) b.getShort(i).toInt() else b.getInt(i)
    // The mask undoes sign extension, so a 16-bit entry read as -1 comes out as 0xFFFF.
    return raw.toLong() and fatMask
  }

  /** Where a file's clusters lie: a contiguous file is one extent from its first
    * cluster; any other file is as many extents as its chain has runs. */
  protected fun extents(first: Long, count: Long, contiguous: Boolean): List<Extent> {
    if (first == 0L || count == 0L) return listOf()
    if (contiguous) return listOf(Extent(first, count))
    val out = mutableListOf<Extent>()
    var start = first; var run = 0L; var c = first; var n = 0L
    // The walk stops at any value outside 2..clusterCount+1, such as a free entry or an
    // end-of-chain marker.
    while (c in 2..layout.clusterCount + 1 && n < count) {
      // On the first pass c equals start, so no empty extent is added.
      if (c != start + run) { out.add(Extent(start, run)); start = c; run = 0 }
      run++; n++
      if (n > layout.clusterCount) throw IOException("a cluster chain loops at $c")
      c = next(c)
    }
    // Reaching an end marker before count clusters is accepted. A directory listed with size 0
    // relies on this.
    if (n < count && c < endOfChain) throw IOException("a cluster chain breaks at $c")
    out.add(Extent(start, run))
    return out
  }

  protected fun clusters(bytes: Long) = (bytes + clusterSize - 1) / clusterSize

  private fun extents(f: VolumeFile): List<Extent> = extents.getOrPut(f.place.first) {
    extents(f.place.first, clusters(f.size), f.place.contiguous)
  }
  private val extents = HashMap<Long, List<Extent>>()

  protected abstract fun root(): List<LongRange>
  protected abstract fun listing(entries: List<Entry>): List<Found>

  /** The records of a directory in the order it lists them; a record whose first
    * byte is zero ends the listing. */
  protected fun entries(runs: List<LongRange>): List<Entry> {
    val out = mutableListOf<Entry>()
    for (run in runs) {
      val data = io.read(run.first, (run.last + 1 - run.first).toInt())
      for (i in 0 until data.size / ENTRY) {
        // This returns from both loops, so later runs are not read.
        if (data[i * ENTRY] == 0.toByte()) return out
        out.add(Entry(run.first + i * ENTRY, data.copyOfRange(i * ENTRY, (i + 1) * ENTRY)))
      }
    }
    return out
  }

  protected fun runs(extents: List<Extent>): List<LongRange> =
    extents.map { at(it.first) until at(it.first) + it.count * clusterSize }

  override fun files(): List<VolumeFile> {
    val out = mutableListOf<VolumeFile>()
    val walked = HashSet<Long>()           // each directory only once
    fun walk(dir: List<LongRange>, prefix: String) {
      for (f in listing(entries(dir))) {
        val path = if (prefix.isEmpty()) f.name else "$prefix/${f.name}"
        if (!f.directory) {
          out += VolumeFile(path, f.size, f.created, f.modified, f.place)
          continue
        }
        if (!walked.add(f.place.first)) continue
        // A directory of size 0 has no stated length, so its chain is followed to its end.
        walk(runs(extents(f.place.first,
          if (f.size == 0L) Long.MAX_VALUE else clusters(f.size), f.place.contiguous)), path)
      }
    }
    walk(root(), "")
    return out
  }

  override fun read(file: VolumeFile, at: Long, into: ByteArray, offset: Int, length: Int): Int {
    var done = 0; var start = 0L
    for (e in extents(file)) {
      // The end is clipped to the file size, so the slack in the last cluster is never read.
      val end = minOf(start + e.count * clusterSize, file.size)
      // Extents before the offset are skipped. Fewer than length bytes come back when the file
      // ends first.
      if (done < length && start <= at + done && at + done < end) {
        val n = minOf(length - done.toLong(), end - (at + done)).toInt()
        io.readInto(at(e.first) + (at + done - start), into, offset + done, n)
        done += n
      }
      start = end
    }
    return done
  }

  override fun overwrite(file: VolumeFile, bytes: ByteArray) {
    require(bytes.size.toLong() == file.size) {
      "${file.path}: ${bytes.size} bytes for a file of ${file.size}"
    }
    var start = 0L
    for (e in extents(file)) {
      val end = minOf(start + e.count * clusterSize, file.size)
      io.write(at(e.first), bytes.copyOfRange(start.toInt(), end.toInt()))
      start = end
    }
  }

  /** Applies [change] to each record at [entries], reading and writing adjacent
    * records together. */
  protected fun rewrite(entries: List<Long>, change: (ByteArray, Int) -> Unit) {
    var i = 0
    while (i < entries.size) {
      var n = 1
      // Adjacent records are grouped: records at 1000, 1032 and 1064 are read and written as one
      // 96-byte block.
      while (i + n < entries.size && entries[i + n] == entries[i] + n * ENTRY) n++
      val data = io.read(entries[i], n * ENTRY)
      for (k in 0 until n) change(data, k * ENTRY)
      io.write(entries[i], data)
      i += n
    }
  }

  /** A packed date and time with hundredths, or the start of 1980 if it is not valid. */
  protected fun local(stamp: Long, tenMs: Int): LocalDateTime = try {
    // Bits give year from 1980 (7), month (4), day (5), hour (5), minute (6) and seconds/2 (5). A
    // tenMs of 150 adds 1.5 s.
    LocalDateTime.of(1980 + (stamp shr 25 and 0x7F).toInt(), (stamp shr 21 and 0xF).toInt(),
      (stamp shr 16 and 0x1F).toInt(), (stamp shr 11 and 0x1F).toInt(),
      (stamp shr 5 and 0x3F).toInt(), (stamp and 0x1F).toInt() * 2)
      .plusNanos(tenMs * 10_000_000L)
  } catch (_: Throwable) {
    // Out-of-range fields, such as month 0, throw and land here.
    LocalDateTime.of(1980, 1, 1, 0, 0)
  }

  companion object {
    const val ENTRY = 32
    private const val FAT_READ = 65536L
  }
}
