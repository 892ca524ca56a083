/*
 * Holds the result of reading one PID from one freeze frame; rawHex stays empty and decoded stays
 * null when no complete reply arrived.
 */
package cz.ixlerel.obd.obd

data class FreezeFrameSample(
    val pid: Int,
    val frameNumber: Int,
    val rawHex: String,
    val decoded: PidReading?,
    val outcome: String,
)
