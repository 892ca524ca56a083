/*
 * Opens an RFCOMM socket to a Bluetooth device and exposes it as an ElmTransport that writes ASCII
 * commands and reads replies up to the '>' prompt. Call connect first, because write and
 * readUntilPrompt fail while their streams are null. The socket and its two streams are set
 * together in connect. closeQuietly clears all three before each new connection, after a failed
 * write, and on close. Reads poll for available bytes, so the timeout is checked between polls.
 */
package cz.ixlerel.obd.transport

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bluetooth Classic SPP transport for ELM327 adapters.
 *
 * connect() fails unless BLUETOOTH_CONNECT (BLUETOOTH before Android 12) is granted.
 */
@SuppressLint("MissingPermission")
class BluetoothSppTransport(
    private val context: Context,
    private val device: BluetoothDevice,
) : ElmTransport {

    /**
     * Null whenever not connected; set only after nextSocket.connect succeeds, so a half-open
     * socket is never stored.
     */
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    /**
     * Falls back to fixed text when the name is null or reading it throws; the address is masked
     * either way.
     */
    override val label: String
        get() = runCatching { device.name }.getOrNull()
            ?.let { "$it · ${maskMac(device.address)}" }
            ?: "neznámý adaptér · ${maskMac(device.address)}"

    fun hasPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    suspend fun connect() = withContext(Dispatchers.IO) {
        if (!hasPermission()) {
            throw IllegalStateException("Chybí oprávnění BLUETOOTH_CONNECT.")
        }
        // Drops any earlier socket so that a repeated connect does not leave it open.
        closeQuietly()
        val nextSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            nextSocket.connect()
            socket = nextSocket
            input = nextSocket.inputStream
            output = nextSocket.outputStream
        } catch (error: IOException) {
            // On failure the new socket is closed, all fields are reset, and the error is rethrown
            // with the adapter label.
            runCatching { nextSocket.close() }
            socket = null
            input = null
            output = null
            throw IOException("Připojení k $label selhalo: ${error.message}", error)
        }
    }

    override suspend fun write(text: String) = withContext(Dispatchers.IO) {
        val stream = output ?: throw IOException("Transport není připojen.")
        try {
            stream.write(text.toByteArray(Charsets.US_ASCII))
            stream.flush()
        } catch (error: IOException) {
            // A failed write tears down the connection, so later calls fail with the not-connected
            // error until connect runs again.
            closeQuietly()
            throw IOException("Zápis do adaptéru selhal: ${error.message}", error)
        }
    }

    override suspend fun readUntilPrompt(timeoutMs: Long): String = withContext(Dispatchers.IO) {
        val stream = input ?: throw IOException("Transport není připojen.")
        // Polls the stream until the ELM prompt '>' arrives; empty string on timeout.
        val result = withTimeoutOrNull(timeoutMs) {
            val buffer = ByteArrayOutputStream()
            val temp = ByteArray(256)
            while (true) {
                val available = stream.available()
                // Waiting 25 ms here, rather than blocking in read, gives withTimeoutOrNull a
                // suspension point where it can cancel the loop.
                if (available <= 0) {
                    delay(25)
                    continue
                }
                val read = stream.read(temp, 0, minOf(temp.size, available))
                if (read < 0) throw IOException("Adaptér uzavřel spojení.")
                buffer.write(temp, 0, read)
                // Past 32768 buffered bytes with no prompt, the loop exits to the throw below.
                if (buffer.size() > 32_768) break
                val currentText = buffer.toString(Charsets.US_ASCII.name())
                // Returns the whole buffer, including the prompt and anything after it.
                if (currentText.contains('>')) return@withTimeoutOrNull currentText
            }
            throw IOException("Příliš dlouhá odpověď adaptéru.")
        }
        // A timeout yields an empty string rather than an exception, and any partial data is
        // dropped.
        result ?: ""
    }

    override suspend fun close() = withContext(Dispatchers.IO) {
        closeQuietly()
    }

    private fun closeQuietly() {
        // Each close is wrapped on its own, so one failure does not skip the others or the
        // nulling.
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        input = null
        output = null
        socket = null
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Keeps only the third and fourth of six colon-separated groups; any other shape gives
         * "**:**".
         */
        fun maskMac(mac: String): String {
            val parts = mac.split(":")
            return if (parts.size != 6) "**:**" else "**:**:${parts[2]}:${parts[3]}:**:**"
        }
    }
}
