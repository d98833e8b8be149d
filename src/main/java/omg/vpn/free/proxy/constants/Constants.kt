/*
 * Holds values shared by the connection code: the set of per-connection action names, the app's
 * java.util.logging logger and the formatter for elapsed connection time. Hours are not capped, so
 * 90000 seconds gives "25:00:00".
 */
package omg.vpn.free.proxy.constants

import java.util.Locale
import java.util.logging.Logger
import omg.vpn.free.proxy.OutlinesPlugin

/**
 * The actions that belong to one connection; their failures are reported back to the screen.
 */
val CONNECTION_INSTANCE_ACTIONS = setOf(
    OutlinesPlugin.StatusAction.START.value,
    OutlinesPlugin.StatusAction.STOP.value,
    OutlinesPlugin.StatusAction.IS_RUNNING.value
)

val LOGGER_KEY: Logger = Logger.getLogger("OmgVpn")

/**
 * Seconds as hours, minutes and seconds: 3725 gives "01:02:05".
 */
fun Long.formatSecondsToConnectionTime(): String =
    String.format(Locale.ROOT, "%02d:%02d:%02d", this / 3600, this % 3600 / 60, this % 60)
