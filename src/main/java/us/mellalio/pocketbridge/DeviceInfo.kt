package us.mellalio.pocketbridge

/** Battery and card state, and how many recordings are ready to download. */
data class DeviceInfo(
    val batteryPct: Int?,
    val freeMb: Long?,
    val totalMb: Long?,
    val firmware: String?,
    val recordings: Int,
    val seconds: Long,
)
