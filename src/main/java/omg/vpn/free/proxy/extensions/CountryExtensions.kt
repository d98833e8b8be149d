/*
 * Searches every code that Locale knows for an English display name equal to the trimmed input,
 * ignoring case. A name with no match is returned untrimmed.
 */
package omg.vpn.free.proxy.extensions

import java.util.Locale

/**
 * The ISO 3166 code of an English country name, such as "DE" for "Germany", or the name itself
 * when no country has that name.
 */
fun String.getCodeByCountryName(): String =
    Locale.getISOCountries().firstOrNull {
        Locale("", it).getDisplayCountry(Locale.ENGLISH).equals(trim(), ignoreCase = true)
    } ?: this
