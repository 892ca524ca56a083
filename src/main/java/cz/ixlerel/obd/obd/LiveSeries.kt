package cz.ixlerel.obd.obd

/**
 * Záznam jednoho živého signálu = jeden PID se svými vzorky a jednotkou
 * z konfigurace katalogu.
 */
data class LiveSeries(
    val pid: Int,
    val key: String,
    val nameCs: String,
    val unit: String,
    val samples: List<LiveSample>,
) {
    val validCount: Int get() = samples.count { it.valid }

    /** Skutečné tempo dotazování = počet intervalů ÷ doba mezi prvním a posledním vzorkem. */
    fun effectiveHz(): Double? {
        // Fewer than two samples give no interval, and equal or out-of-order first and last
        // timestamps yield null. Example: 11 samples over 2000 ms give 5.0 Hz.
        if (samples.size < 2) return null
        val durationMs = samples.last().atMs - samples.first().atMs
        if (durationMs <= 0) return null
        return (samples.size - 1) * 1000.0 / durationMs
    }

    fun minValid(): Double? = samples.filter { it.valid }.mapNotNull { it.value }.minOrNull()

    fun maxValid(): Double? = samples.filter { it.valid }.mapNotNull { it.value }.maxOrNull()
}
