package omg.vpn.free.proxy.model.serversentity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One VPN server of the API's lists. The title is its number and country, such as "1 Germany".
 */
data class ServerEntity(
    val id: Int,
    val title: String,
    val ip: String,
    val port: Int,
    val password: String,
    val backup: List<String>,
    @SerializedName("country_code") val countryCode: String
) : Serializable
