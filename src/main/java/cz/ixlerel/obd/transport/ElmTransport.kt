package cz.ixlerel.obd.transport

/**
 * Text-oriented transport to an ELM327 adapter.
 */
interface ElmTransport {
    val label: String
    suspend fun write(text: String)
    /**
     * Waits at most timeoutMs for the adapter's '>' prompt.
     */
    suspend fun readUntilPrompt(timeoutMs: Long): String
    suspend fun close()
}
