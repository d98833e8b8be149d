/*
 * JSONObject.wrap turns a null message into JSON null and a map, collection or primitive into its
 * JSON text. A value it cannot wrap also ends up as "null".
 */
package omg.vpn.free.proxy.logs

import org.json.JSONObject

/**
 * The outcome of one action: its status code and its message, encoded as JSON.
 */
class ResultPlugin(val statusCode: StatusCodes, message: Any? = null) {

    enum class StatusCodes { OK, ERROR }

    val encodedMessage: String = JSONObject.wrap(message)?.toString() ?: "null"
}
