/*
 * Writes into the Crashlytics log buffer. initErrorReport records the package name and also logs
 * through LOGGER_KEY, and sendLogs passes the feedback text on unchanged.
 */
package omg.vpn.free.proxy.logs

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import omg.vpn.free.proxy.constants.LOGGER_KEY

/**
 * Sends the app's error reports and user feedback to the crash reporter.
 */
object LogHandler {

    fun initErrorReport(context: Context, apiKey: String) {
        FirebaseCrashlytics.getInstance().log("Error reporting started for ${context.packageName}")
        LOGGER_KEY.info("Error reporting initialised")
    }

    fun sendLogs(feedback: String) {
        FirebaseCrashlytics.getInstance().log(feedback)
    }
}
