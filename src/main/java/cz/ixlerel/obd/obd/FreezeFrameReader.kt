package cz.ixlerel.obd.obd

import cz.ixlerel.obd.elm.CommandChannel
import kotlin.coroutines.cancellation.CancellationException

/**
 * Freeze frame reading through the standard service 02, on-request. Only stored
 * samples are read — nothing is erased or rewritten on the car.
 */
object FreezeFrameReader {

    /** PIDs read when no other list is given. */
    val DEFAULT_PIDS: List<Int> = listOf(0x0C, 0x0D, 0x05, 0x04, 0x0B, 0x10, 0x0F)

    /**
     * Reads the given freeze frame, one service 02 request per PID.
     *
     * A PID whose request throws yields a sample with outcome `ERROR`, unless the reading was
     * cancelled, which stops it; a reply without a complete service 42 message yields the
     * response status as outcome.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun read(
        channel: CommandChannel,
        pids: List<Int> = DEFAULT_PIDS,
        frameNumber: Int = 0,
        timeoutMs: Long = 2_000L,
    ): List<FreezeFrameSample> = pids.map { pid ->
        val command = "02%02X%02X".format(pid, frameNumber)
        val parsed = try {
            // For PID 0x0C and frame 0 this sends "020C00".
            channel.execute(command, timeoutMs = timeoutMs)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // return@map ends only this PID's step, so the later PIDs are still requested.
            return@map FreezeFrameSample(
                pid = pid,
                frameNumber = frameNumber,
                rawHex = "",
                decoded = null,
                outcome = "ERROR",
            )
        }
        // Incomplete messages and replies from other services are skipped, and the first match
        // wins.
        val message = parsed.messages.firstOrNull { it.complete && it.service == 0x42 }
        // No usable reply, so the outcome holds the response status name instead.
        if (message == null) {
            FreezeFrameSample(pid, frameNumber, rawHex = "", decoded = null, outcome = parsed.status.name)
        } else {
            // 41 <pid> <data>, i.e. the service-01 shape that the decoder already knows.
            val dataBytes = message.payload.drop(3)
            // An invalid reading puts its reason in outcome, and a null decode gives "INVALID".
            val decoded = PidCatalog.decode(listOf(0x41, pid) + dataBytes)
            // Holds only the data bytes, so 0x1A and 0xF8 become "1A F8".
            val rawHex = dataBytes.joinToString(" ") { "%02X".format(it) }
            FreezeFrameSample(
                pid = pid,
                frameNumber = frameNumber,
                rawHex = rawHex,
                decoded = decoded,
                outcome = if (decoded?.valid == true) "OK" else (decoded?.reason ?: "INVALID"),
            )
        }
    }
}
