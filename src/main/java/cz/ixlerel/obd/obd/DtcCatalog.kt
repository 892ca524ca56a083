/*
 * Explains diagnostic trouble codes offline from a fixed table built once inside the DtcCatalog
 * object. explain upper-cases the requested code, looks it up in a map keyed by code, and turns a
 * hit into a DtcExplanation carrying the entry's description, causes and checks. A miss yields an
 * explanation marked unknown, with no causes, instead of any guessed meaning. Both paths stamp the
 * result with VERSION.
 */
package cz.ixlerel.obd.obd

/**
 * Offline katalog DTC. Neznámé kódy se PRIZNAJÍ a nikdy se
 * nevymýšlí jejich význam. Obsah vychází ze standardních názvů
 * SAE J2012 / ISO 15031-6 a obecných příčin.
 */
object DtcCatalog {

    /**
     * Copied into catalogVersion of every explanation, known or unknown, so each result records
     * which catalog content produced it.
     */
    const val VERSION = "2026.10.1"
    const val SOURCE = "SAE J2012 / ISO 15031-6 (CZ kurátorováno EXAMPLA)"

    /**
     * Map from code to entry, built by associateBy on each entry's code. Every listed code is
     * upper-case, which explain relies on after upper-casing its input. A repeated code would keep
     * only the last entry. Severity is stored here but is not passed into DtcExplanation.
     */
    private val entries: Map<String, DtcCatalogEntry> = listOf(
        DtcCatalogEntry(
            "P0087", "Palivový systém — tlak v liště je příliš nízký",
            listOf("ucpaný palivový filtr", "slabé palivové čerpadlo", "netěsnost/únik paliva"),
            listOf("změřit tlak paliva při zátěži", "zkontrolovat filtr a úniky"), "high"
        ),
        DtcCatalogEntry(
            "P0088", "Palivový systém — tlak v liště je příliš vysoký",
            listOf("zaseknutý regulátor tlaku", "vadný snímač tlaku"),
            listOf("změřit tlak proti požadavku", "zkontrolovat snímač"), "high"
        ),
        DtcCatalogEntry(
            "P0093", "Palivový systém — zjištěn velký únik",
            listOf("prasklé vysokotlaké potrubí", "netěsnost na vstřikovači"),
            listOf("zkontrolovat viditelné úniky", "test přepadů vstřikovačů"), "high"
        ),
        DtcCatalogEntry(
            "P0102", "Snímač hmotnostního průtoku vzduchu (MAF) — nízký signál",
            listOf("znečištěný/poškozený MAF", "netěsnost sání za MAF"),
            listOf("porovnat MAF s otáčkami a zatížením"), "medium"
        ),
        DtcCatalogEntry(
            "P0113", "Snímač teploty nasávaného vzduchu — vysoký signál",
            listOf("odpojený/vadný snímač", "přerušený vodič"),
            listOf("změřit odpor snímače", "zkontrolovat konektor"), "low"
        ),
        DtcCatalogEntry(
            "P0234", "Přeplňování — překročena mezní hodnota",
            listOf("zaseknutá regulace turba", "vadný senzor tlaku"),
            listOf("logovat plnicí tlak proti požadavku"), "high"
        ),
        DtcCatalogEntry(
            "P0299", "Přeplňování — nedostatečné plnicí (underboost)",
            listOf("netěsnost sání", "vadná regulace turba", "ucpaný DPF/výfuk", "vadný senzor tlaku"),
            listOf("tlakový test sání", "porovnat požadovaný a skutečný plnicí tlak"), "high"
        ),
        DtcCatalogEntry(
            "P0401", "Recirkulace výfukových plynů (EGR) — nedostatečný průtok",
            listOf("zanesený EGR ventil/kanál", "vadný elektrický EGR"),
            listOf("změřit skutečný průtok EGR"), "medium"
        ),
        DtcCatalogEntry(
            "P0420", "Účinnost katalyzátoru (řada 1) pod mezí",
            listOf("opotřebený katalyzátor", "vadná lambda sonda"),
            listOf("porovnat signály lambda před/za kat."), "medium"
        ),
        DtcCatalogEntry(
            "P0562", "Napětí palubního systému — nízké",
            listOf("slabá baterie", "vadné dobíjení"),
            listOf("změřit napětí naprázdno a při startu"), "medium"
        ),
        DtcCatalogEntry(
            "P1351", "Obvod relé předehřevu / žhavicí svíčky — bez napájení svíček",
            listOf("vadné relé předehřevu", "vadná žhavicí svíčka"),
            listOf("změřit odběr žhavení", "kontrola relé a pojistky"), "medium"
        ),
        DtcCatalogEntry(
            "P2002", "Filtr pevných částic (DPF) — účinnost pod mezí (řada 1)",
            listOf("prasklý/poškozený DPF", "vadný diferenční tlak"),
            listOf("změřit diferenční tlak", "zkontrolovat historii regenerací"), "high"
        ),
        DtcCatalogEntry(
            "P242F", "DPF — omezení průtoku popelem",
            listOf("nahromaděný popel", "nesprávný olej/palivo"),
            listOf("vyhodnotit diferenční tlak a historii"), "high"
        ),
        DtcCatalogEntry(
            "P2463", "DPF — nadměrné nahromadění sazí",
            listOf("přerušované regenerace", "vadný diferenční tlak", "závada EGR/vstřikování"),
            listOf("změřit diferenční tlak", "zkontrolovat podmínky regenerace"), "high"
        ),
        DtcCatalogEntry(
            "U0121", "Ztráta komunikace s jednotkou ABS",
            listOf("CAN kabeláž", "napájení ABS"),
            listOf("kontrola CAN a napájení", "čtení závad ABS samostatně"), "high"
        )
    ).associateBy { it.code }

    /**
     * Never throws for an unlisted code: every input gets an explanation, known or not.
     */
    fun explain(code: String): DtcExplanation {
        // Upper-casing lets callers pass lower-case codes, so "p0299" becomes key "P0299" and
        // finds the underboost entry. Kotlin's uppercase() is locale-independent, so letters in
        // codes such as "P242F" map the same on any device locale.
        val key = code.uppercase()
        // On a miss the function returns early with known set to false, the caller's code as given
        // rather than the upper-cased key ("u9999" stays "u9999"), no causes, and a single check
        // asking to record the raw value.
        val entry = entries[key]
            ?: return DtcExplanation(
                code = code,
                known = false,
                descriptionCs = "UNKNOWN — kód není v offline katalogu. Neuvádíme vymyšlený popis.",
                causesCs = emptyList(),
                checksCs = listOf("Zaznamenat raw hodnotu a ověřit v dokumentaci výrobce."),
                catalogVersion = VERSION
            )
        // On a hit the code is taken from the entry, so input "p0420" comes back as "P0420" with
        // known set to true.
        return DtcExplanation(
            code = entry.code, known = true, descriptionCs = entry.descriptionCs,
            causesCs = entry.causesCs, checksCs = entry.checksCs, catalogVersion = VERSION
        )
    }
}
