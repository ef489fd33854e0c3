package com.zalsarex.usb

/** Where the heap of clusters and the FAT begin, and how the FAT is measured. */
class ClusterLayout(
  val clusterSize: Long,
  val heapAt: Long,
  val clusterCount: Long,
  val fatAt: Long,
  val fatBits: Int,               // 16 or 32
)
