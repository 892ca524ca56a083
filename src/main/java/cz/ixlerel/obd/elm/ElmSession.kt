package cz.ixlerel.obd.elm

import cz.ixlerel.obd.safety.ReadOnlyGuard
import cz.ixlerel.obd.safety.WritePermit
import cz.ixlerel.obd.transport.ElmTransport

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Kanál k ELM327 řadiči: zapisuje příkazy, čte do promptu a parsuje odpovědi. */
class ElmSession(
    private val transport: ElmTransport,
    private val defaultTimeoutMs: Long = 2000
) : CommandChannel {

    private val mutex = Mutex() // jeden příkaz v daném okamžiku

    val transportLabel: String get() = transport.label

    /**
     * Pošle příkaz a vrátí spárovaný [ParsedResponse].
     *
     * @param timeoutMs timeout čtení odpovědi.
     * @param permit    povolení k zápisu, předané guardu.
     */
    override suspend fun execute(command: String, timeoutMs: Long, permit: WritePermit?): ParsedResponse {
        // The lock covers write, read and parse, so no other caller can take this command's reply.
        return mutex.withLock {
            // Kontrola guardem proběhne dřív, než se příkaz zapíše do transportu.
            ReadOnlyGuard.assertAllowed(command, permit)
            // Trimmed, then ended with a carriage return.
            transport.write(command.trim() + "\r")
            val raw = transport.readUntilPrompt(timeoutMs)
            val parsed = ElmParser.parse(raw, command)
            // A blank reply becomes EMPTY whatever the parser decided; its notes are kept and the
            // timeout note is appended.
            if (raw.isBlank()) parsed.copy(status = ParseStatus.EMPTY, notes = parsed.notes + "žádná odpověď (timeout po $timeoutMs ms)")
            else parsed
        }
    }

    suspend fun close() = transport.close()
}
