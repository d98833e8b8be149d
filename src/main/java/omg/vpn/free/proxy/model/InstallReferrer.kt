/*
 * Parses the referrer query string once, at construction, into a key-to-value map with decoded
 * values, and reads two campaign values from it. A null referrer gives an empty map.
 */
package omg.vpn.free.proxy.model

import com.android.installreferrer.api.ReferrerDetails
import java.net.URLDecoder

/**
 * The campaign that the store's install referrer names, read from its utm_source and utm_medium.
 */
class InstallReferrer(referrerDetails: ReferrerDetails) {

    private val parameters: Map<String, String> =
        referrerDetails.installReferrer.orEmpty().split("&").mapNotNull {
            // Splitting at the first '=' only keeps any '=' inside a value. A part without '=' is
            // dropped. A repeated key keeps its last value, so "utm_source=a&utm_source=b" gives
            // source "b".
            val pair = it.split("=", limit = 2)
            if (pair.size == 2) pair[0] to URLDecoder.decode(pair[1], "UTF-8") else null
        }.toMap()

    val installReferrerSource: String? = parameters["utm_source"]

    val installReferrerMedium: String? = parameters["utm_medium"]
}
