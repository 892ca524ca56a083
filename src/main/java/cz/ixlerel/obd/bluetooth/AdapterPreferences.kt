package cz.ixlerel.obd.bluetooth

import android.content.Context

/**
 * The remembered adapter and the auto-connect switch, kept in SharedPreferences.
 */
class AdapterPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("adapter_preferences", Context.MODE_PRIVATE)

    val autoConnectDisabled: Boolean get() = prefs.getBoolean(KEY_AUTO_CONNECT_DISABLED, false)
    val preferredAddress: String? get() = prefs.getString(KEY_ADDRESS, null)
    val preferredName: String? get() = prefs.getString(KEY_NAME, null)

    fun remember(address: String, name: String?) {
        prefs.edit().putString(KEY_ADDRESS, address).putString(KEY_NAME, name).apply()
    }

    fun forget() {
        prefs.edit().remove(KEY_ADDRESS).remove(KEY_NAME).apply()
    }

    private companion object {
        const val KEY_AUTO_CONNECT_DISABLED = "auto_connect_disabled"
        const val KEY_ADDRESS = "preferred_address"
        const val KEY_NAME = "preferred_name"
    }
}
