package cz.ixlerel.obd.elm

import cz.ixlerel.obd.safety.WritePermit

/**
 * Kanál, kterým se přes ELM327 posílají příkazy řadičům.
 * Bez [permit] se příkaz posílá bez povolení k zápisu.
 */
interface CommandChannel {
    /**
     * timeoutMs and permit have defaults, so callers may pass only the command.
     */
    suspend fun execute(
        command: String,
        timeoutMs: Long = 2000,
        permit: WritePermit? = null
    ): ParsedResponse
}
