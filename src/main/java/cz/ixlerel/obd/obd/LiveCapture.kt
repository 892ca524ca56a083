/*
 * Captured live series with timing, request and timeout counts, abort flag.
 */
package cz.ixlerel.obd.obd

data class LiveCapture(
    val series: List<LiveSeries>,
    val elapsedMs: Long,
    val requests: Int,
    val timeouts: Int,
    val requestedDurationMs: Long,
    val aborted: Boolean
)
