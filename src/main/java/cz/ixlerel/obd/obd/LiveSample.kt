package cz.ixlerel.obd.obd

/**
 * Jeden dekódovaný vzorek PIDu během běhu. `value` je `null`, kdy vzorek nedal
 * použitelnou číselnou hodnotu (záporná / placeholder odpověď, timeout…).
 */
data class LiveSample(
    val atMs: Long,       // kdy byl vzorek získán (čas voleného zdroje `now`)
    val value: Double?,   // dekódovaná číselná hodnota, null pokud invalid
    val valid: Boolean,   // true jen pro spolehlivě dekódovaný vzorek
    val rawHex: String,
    val outcome: String   // diagnostický stav (OK / název ParseStatus / důvod dekodéru / ERROR: …)
)
