package cz.ixlerel.obd.bluetooth

/**
 * One adapter seen by discovery or among the bonded devices.
 */
data class AdapterCandidate(
    val address: String,
    val name: String?,
    val bonded: Boolean,
) {
    /** The name, or the masked MAC when the device has none. */
    val displayName: String get() = name ?: AdapterSelector.maskMac(address)
}
