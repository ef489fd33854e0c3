package com.zalsarex.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A USB drive spoken to over the Bulk-Only Transport. A command block wrapper
 * goes out over the OUT endpoint, optional data moves over the IN or OUT
 * endpoint, and a thirteen-byte status comes back over the IN endpoint.
 */
class BulkOnly private constructor(
	private val connection: UsbDeviceConnection,
	private val iface: UsbInterface,
) : BlockDevice, Closeable {

	private val input = endpoint(UsbConstants.USB_DIR_IN)
	private val output = endpoint(UsbConstants.USB_DIR_OUT)
	private val padded = iface.interfaceSubclass == SFF_8070I || iface.interfaceSubclass == UFI

	private var tag = 0
	private var perCommand = 0

	override var blockSize: Int = 0
		private set
	override var blocks: Long = 0
		private set

	private fun endpoint(direction: Int): UsbEndpoint =
		(0 until iface.endpointCount).map(iface::getEndpoint)
			.firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }
			?: throw IOException("the drive has no bulk endpoint")

	private fun start() {
		// Poll until the drive is ready or the wait runs out, then read its size.
		val deadline = System.currentTimeMillis() + UsbConfig.readyWaitMs
		while (true) {
			val refusal = command(byteArrayOf(TEST_UNIT_READY, 0, 0, 0, 0, 0), null, 0, 0, dataIn = false)
			if (refusal == null) break
			if (System.currentTimeMillis() > deadline) {
				throw IOException("the drive did not become ready ($refusal)")
			}
			Thread.sleep(UsbConfig.readyPollMs)
		}

		val capacity = ByteArray(8)
		val refusal = command(byteArrayOf(READ_CAPACITY_10, 0, 0, 0, 0, 0, 0, 0, 0, 0), capacity, 0, capacity.size, dataIn = true)
		if (refusal != null) throw IOException("the drive did not tell its size ($refusal)")
		val size = ByteBuffer.wrap(capacity).order(ByteOrder.BIG_ENDIAN)
		blocks = 1 + (size.getInt(0).toLong() and 0xFFFFFFFFL)
		blockSize = size.getInt(4)
		perCommand = maxOf(1, UsbConfig.transferBytes / blockSize)
	}

	override fun read(lba: Long, count: Int, into: ByteArray, at: Int) {
		transfer(READ_10, lba, count, into, at, dataIn = true)
	}

	override fun write(lba: Long, count: Int, from: ByteArray, at: Int) {
		transfer(WRITE_10, lba, count, from, at, dataIn = false)
	}

	/** Moves [count] blocks in runs of at most [perCommand], one ten-byte command each. */
	private fun transfer(op: Byte, lba: Long, count: Int, data: ByteArray, at: Int, dataIn: Boolean) {
		var done = 0
		while (done < count) {
			val run = minOf(count - done, perCommand)
			val start = lba + done
			val cdb = byteArrayOf(
				op, 0,
				(start shr 24).toByte(), (start shr 16).toByte(), (start shr 8).toByte(), start.toByte(),
				0, (run shr 8).toByte(), run.toByte(), 0,
			)
			val refusal = command(cdb, data, at + done * blockSize, run * blockSize, dataIn)
			if (refusal != null) {
				val what = if (dataIn) "read" else "write"
				throw IOException("the drive refused to $what blocks " + start + "-" + (start + run - 1) + " ($refusal)")
			}
			done += run
		}
	}

	/**
	 * Issue one command block. Returns null if the drive finished it, or a
	 * single phrase saying what happened if it did not. Sense is fetched when
	 * the command failed, unless the failed command was itself REQUEST SENSE.
	 */
	private fun command(cdb: ByteArray, data: ByteArray?, at: Int, length: Int, dataIn: Boolean): String? {
		val wrapper = le(ByteArray(WRAPPER))
			.putInt(WRAPPER_SIGNATURE).putInt(++tag).putInt(length)
			.put(if (dataIn) DIR_IN else 0.toByte()).put(0.toByte()).put((if (padded) 12 else cdb.size).toByte())
			.put(cdb)

		if (connection.bulkTransfer(output, wrapper.array(), WRAPPER, UsbConfig.timeoutMs) != WRAPPER) {
			reset()
			throw IOException("the drive took no command")
		}

		if (data != null && length > 0) {
			var moved = 0
			while (moved < length) {
				val endpoint = if (dataIn) input else output
				val n = connection.bulkTransfer(endpoint, data, at + moved, length - moved, UsbConfig.timeoutMs)
				// A stalled data stage is cleared; the status below says what it meant.
				if (n <= 0) {
					clearHalt(endpoint)
					break
				}
				moved += n
			}
		}

		val status = ByteArray(STATUS)
		if (connection.bulkTransfer(input, status, STATUS, UsbConfig.timeoutMs) != STATUS) {
			clearHalt(input)
			if (connection.bulkTransfer(input, status, STATUS, UsbConfig.timeoutMs) != STATUS) {
				reset()
				throw IOException("the drive sent no status")
			}
		}

		val back = le(status)
		if (back.getInt(0) != STATUS_SIGNATURE || back.getInt(4) != tag) {
			reset()
			throw IOException("the drive's status was not for its command")
		}
		return when (status[12].toInt()) {
			0 -> null
			1 -> if (cdb[0] == REQUEST_SENSE) "no sense" else sense()
			else -> { reset(); "a phase error" }
		}
	}

	private fun sense(): String {
		val data = ByteArray(SENSE)
		val refusal = command(byteArrayOf(REQUEST_SENSE, 0, 0, 0, SENSE.toByte(), 0), data, 0, SENSE, dataIn = true)
		if (refusal != null) return "its sense unread: $refusal"
		// Fixed-format sense: the key in byte 2, code and qualifier in bytes 12 and 13.
		val key = data[2].toInt() and 0x0F
		val code = data[12].toInt() and 0xFF
		val qualifier = data[13].toInt() and 0xFF
		return "sense key %X, code %02X/%02X".format(key, code, qualifier)
	}

	private fun clearHalt(endpoint: UsbEndpoint) {
		connection.controlTransfer(RECIPIENT_ENDPOINT, CLEAR_FEATURE, ENDPOINT_HALT, endpoint.address, null, 0, UsbConfig.timeoutMs)
	}

	/**
	 * The transport-level reset, then the halt cleared on both endpoints.
	 */
	private fun reset() {
		connection.controlTransfer(UsbConstants.USB_TYPE_CLASS or RECIPIENT_INTERFACE, MASS_STORAGE_RESET, 0, iface.id, null, 0, UsbConfig.timeoutMs)
		clearHalt(input)
		clearHalt(output)
	}

	override fun close() {
		connection.releaseInterface(iface)
		connection.close()
	}

	companion object {
		/**
		 * The first mass-storage interface of [device] that speaks Bulk-Only,
		 * or null.
		 */
		fun storage(device: UsbDevice): UsbInterface? =
			(0 until device.interfaceCount).map(device::getInterface)
				.firstOrNull {
					it.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
						&& it.interfaceProtocol == BULK_ONLY
				}

		/** Open and claim a device known to carry it. Closes the connection on failure. */
		fun open(manager: UsbManager, device: UsbDevice): BulkOnly {
			val iface = storage(device)
				?: throw IOException("${device.productName} is not a bulk-only USB drive")
			val connection = manager.openDevice(device)
				?: throw IOException("${device.productName} could not be opened")
			if (!connection.claimInterface(iface, true)) {
				connection.close()
				throw IOException("${device.productName}'s storage could not be claimed")
			}
			return BulkOnly(connection, iface).also {
				try {
					it.start()
				} catch (e: Exception) {
					it.close()
					throw e
				}
			}
		}

		private const val WRAPPER = 31
		private const val STATUS = 13
		private const val SENSE = 18

		private const val WRAPPER_SIGNATURE = 0x43425355 // "USBC" little endian
		private const val STATUS_SIGNATURE = 0x53425355  // "USBS" little endian

		private const val DIR_IN: Byte = 0x80.toByte()

		private const val TEST_UNIT_READY: Byte = 0x00
		private const val REQUEST_SENSE: Byte = 0x03
		private const val READ_CAPACITY_10: Byte = 0x25
		private const val READ_10: Byte = 0x28
		private const val WRITE_10: Byte = 0x2A

		private const val BULK_ONLY = 0x50
		private const val SFF_8070I = 0x05  // subclasses whose command blocks are padded to twelve bytes
		private const val UFI = 0x04

		private const val CLEAR_FEATURE = 0x01
		private const val MASS_STORAGE_RESET = 0xFF
		private const val ENDPOINT_HALT = 0x00 // USB_FEATURE_ENDPOINT_HALT

		// Control request recipients, in the low bits of the request type.
		private const val RECIPIENT_INTERFACE = 0x01
		private const val RECIPIENT_ENDPOINT = 0x02
	}
}
