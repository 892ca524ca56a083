// Stand-in for the ELM327 adapter on the far side of the Bluetooth socket, a device that Robolectric
// lacks. Every RFCOMM socket the app opens gets a fresh adapter: a peer thread reads each command the
// app writes and answers as an ELM327 does, by handing the command to the project's own
// SimulatedTransport. Registered as the shadow of BluetoothDevice in robolectric.properties.
package cz.ixlerel.obd.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import cz.ixlerel.obd.transport.SimulatedTransport
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

@Implements(BluetoothDevice::class)
class Elm327AdapterStandIn : ShadowBluetoothDevice() {

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = super.createRfcommSocketToServiceRecord(uuid)
        // Robolectric hands out one socket for all devices and never reopens a closed one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        serve(Shadow.extract(socket))
        return socket
    }

    private fun serve(socket: ShadowBluetoothSocket) = thread(isDaemon = true, name = "elm327-stand-in") {
        val fromApp = socket.outputStreamSink
        val toApp = socket.inputStreamFeeder
        val adapter = SimulatedTransport()
        val command = StringBuilder()
        try {
            while (true) {
                val b = fromApp.read()
                if (b < 0) break
                if (b != '\r'.code) { command.append(b.toChar()); continue }
                val reply = runBlocking {
                    adapter.write(command.toString())
                    adapter.readUntilPrompt(1_000)
                }
                command.clear()
                toApp.write(reply.toByteArray(Charsets.US_ASCII))
                toApp.flush()
            }
        } catch (_: IOException) {
            // The app closed the socket.
        }
    }
}
