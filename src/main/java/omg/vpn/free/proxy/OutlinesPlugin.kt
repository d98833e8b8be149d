/*
 * Defines the string actions, integer error codes and extra keys that the VPN service puts on its
 * local broadcasts and that receivers match against.
 */
package omg.vpn.free.proxy

/**
 * The actions, error codes and intent extras that the VPN service and its screen exchange.
 */
object OutlinesPlugin {

    enum class StatusAction(val value: String) {
        START("start"),
        STOP("stop"),
        ON_STATUS_CHANGE("onStatusChange"),
        IS_RUNNING("isRunning"),
        IS_REACHABLE("isReachable"),
        INIT_ERROR_REPORTING("initErrorReporting"),
        REPORT_EVENTS("reportEvents");

        /**
         * Compares by value, so a null or unknown action string gives false rather than throwing.
         */
        fun `is`(action: String?) = value == action
    }

    enum class ErrorCode(val value: Int) {
        NO_ERROR(0),
        UNEXPECTED(1),
        VPN_PERMISSION_NOT_GRANTED(2),
        SERVER_UNREACHABLE(5)
    }

    enum class IntentExtra(val value: String) {
        CONNECTION_ID("connectionId"),
        ERROR_CODE("errorCode"),
        PAYLOAD("payload")
    }

    enum class ConnectionStatus(val value: Int) {
        INVALID(-1)
    }
}
