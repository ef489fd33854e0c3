// Stand-in for the USB recorder's side of a UsbDeviceConnection: it answers the Bulk-Only
// Transport as a card reader does, running TEST UNIT READY, READ CAPACITY(10), READ(10), WRITE(10)
// and REQUEST SENSE against the card image of the device (UsbRecorder), and fails any other
// command with sense ILLEGAL REQUEST.
package stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Bulk transfers out start a command or carry write data into the recorder's card image, and
 * transfers in return the command's data, then its 13-byte status.
 */
@Implements(UsbDeviceConnection::class)
class RecorderConnection {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    private var tag = 0
    private var wanted = 0
    private var moved = 0
    private var toHost: ByteArray? = null
    private var writeAt = -1L
    private var failed = false
    private var stalled = false
    private var dataIn = false
    private var status: ByteArray? = null
    private var senseKey = 0
    private var senseCode = 0

    /** The image of a recorder still plugged in, or null. */
    private fun image(): File? {
        val field = UsbDeviceConnection::class.java.getDeclaredField("mDevice").apply { isAccessible = true }
        return UsbRecorder.images[(field.get(real) as UsbDevice).deviceName]
    }

    /**
     * Succeeds only while the recorder is plugged in, and ignores force; the real call claims the
     * interface through the system.
     */
    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean) = image() != null

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = true

    /** CLEAR FEATURE and the mass-storage reset; a reset drops the command under way. */
    @Implementation
    protected fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int {
        if (request == 0xFF) {
            toHost = null; status = null; writeAt = -1; stalled = false
        }
        // The buffer is never filled and the result is 0 whatever length asks for, whereas the
        // real call returns the number of bytes moved.
        return if (image() == null) -1 else 0
    }

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    /**
     * The timeout is ignored: the answer comes at once or fails with -1, where the real call may
     * wait until the timeout runs out.
     */
    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val image = image() ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) out(image, buffer, offset, length) else `in`(buffer, offset, length)
    }

    /**
     * Does nothing here, unlike the real close, which releases the connection to the device.
     */
    @Implementation
    protected fun close() {}

    private fun out(image: File, buffer: ByteArray, offset: Int, length: Int): Int {
        if (writeAt >= 0) {
            RandomAccessFile(image, "rw").use { it.seek(writeAt + moved); it.write(buffer, offset, length) }
            moved += length
            if (moved >= wanted) { writeAt = -1; finish() }
            return length
        }
        val w = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN)
        if (length != 31 || w.getInt(offset) != 0x43425355) return -1
        tag = w.getInt(offset + 4)
        wanted = w.getInt(offset + 8)
        dataIn = buffer[offset + 12].toInt() and 0x80 != 0
        moved = 0
        failed = false
        val cdb = buffer.copyOfRange(offset + 15, offset + 15 + (buffer[offset + 14].toInt() and 0x1F))
        run(image, cdb)
        return length
    }

    private fun run(image: File, cdb: ByteArray) {
        val be = ByteBuffer.wrap(cdb)
        val blocks = image.length() / BLOCK
        when (cdb[0].toInt()) {
            0x00 -> finish()
            0x25 -> send(ByteBuffer.allocate(8).putInt((blocks - 1).toInt()).putInt(BLOCK).array())
            0x03 -> {
                val sense = ByteArray(18)
                sense[0] = 0x70; sense[2] = senseKey.toByte(); sense[7] = 10; sense[12] = senseCode.toByte()
                senseKey = 0; senseCode = 0
                send(sense.copyOf(minOf(18, cdb[4].toInt() and 0xFF)))
            }
            0x28, 0x2A -> {
                val lba = be.getInt(2).toLong() and 0xFFFFFFFFL
                val count = be.getShort(7).toInt() and 0xFFFF
                if (lba + count > blocks) return refuse(0x21)
                if (cdb[0].toInt() == 0x2A) {
                    writeAt = lba * BLOCK
                    if (count == 0) { writeAt = -1; finish() }
                } else {
                    val data = ByteArray(count * BLOCK)
                    RandomAccessFile(image, "r").use { it.seek(lba * BLOCK); it.readFully(data) }
                    send(data)
                }
            }
            else -> refuse(0x20)
        }
    }

    /** ILLEGAL REQUEST, with [code] the additional sense code: a data stage the host waits for stalls. */
    private fun refuse(code: Int) {
        senseKey = 5; senseCode = code
        failed = true
        stalled = wanted > 0 && dataIn
        finish()
    }

    private fun send(data: ByteArray) {
        toHost = data
        if (data.isEmpty()) finish()
    }

    private fun finish() {
        status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x53425355).putInt(tag).putInt(maxOf(0, wanted - moved)).put(if (failed) 1 else 0).array()
    }

    private fun `in`(buffer: ByteArray, offset: Int, length: Int): Int {
        if (stalled) { stalled = false; return -1 }
        toHost?.let { data ->
            val n = minOf(length, data.size - moved)
            data.copyInto(buffer, offset, moved, moved + n)
            moved += n
            if (moved >= data.size) { toHost = null; finish() }
            return n
        }
        val s = status ?: return -1
        if (length < s.size) return -1
        s.copyInto(buffer, offset)
        status = null
        return s.size
    }

    companion object {
        private const val BLOCK = 512
    }
}
