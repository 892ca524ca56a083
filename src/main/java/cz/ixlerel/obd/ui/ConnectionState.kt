/*
 * Lists five connection states, from disconnected through connecting and initializing to
 * connected, plus error.
 */
package cz.ixlerel.obd.ui

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    INITIALIZING,
    CONNECTED,
    ERROR
}
