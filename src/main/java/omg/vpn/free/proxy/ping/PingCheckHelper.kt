/*
 * Pings queued targets on its own looper thread and posts each result to the listener through the
 * response handler. queuePing stores the target's address in requestMap and sends a message;
 * handling that message pings the address. A result is delivered only if the map still holds that
 * same String. Start the thread and let its looper prepare before calling queuePing or
 * clearRequestQueue, and set a listener before any result arrives.
 */
package omg.vpn.free.proxy.ping

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Background thread that pings queued server addresses and delivers the results
 * to the listener through the response handler.
 * */
class PingCheckHelper<T>(private val mResponseHandler: Handler, private val delay: Long = 5000, private val delayCount: Long = 9) : HandlerThread(TAG) {

    /**
     * Set by quit, so results that were already posted are dropped.
     */
    private var hasQuit = false
    /**
     * Counts the result callbacks that have run. Once it reaches delayCount, later results are
     * posted delay ms late; with the defaults, results posted after nine callbacks wait 5000 ms.
     */
    private var requestsCounter = 0
    private var requestHandler: Handler? = null
    private val requestMap = ConcurrentHashMap<T, String>()
    private var pingCheckListener: PingCheckListener<T>? = null

    interface PingCheckListener<T> {
        fun onPingChecked(target: T, ping: String)
    }

    fun setPingCheckListener(listener: PingCheckListener<T>) {
        pingCheckListener = listener
    }

    override fun onLooperPrepared() {
        requestHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == MESSAGE_PING) {
                    @Suppress("UNCHECKED_CAST")
                    val target = msg.obj as T
                    Log.i(TAG, "Got a request for URL: " + requestMap[target])
                    handleRequest(target)
                }
            }
        }
    }

    private fun handleRequest(target: T) {
        try {
            val url = requestMap[target] ?: return
            val pingInt = PingHelper.getPingByArgPing(url).toInt()
            mResponseHandler.postDelayed({

                requestsCounter++
                if (requestMap[target] !== url || hasQuit) return@postDelayed

                requestMap.remove(target)
                pingCheckListener!!.onPingChecked(target, pingInt.toString())

            }, if (requestsCounter >= delayCount) delay else 0)
        } catch (ioe: Exception) {
            // A failure, such as a non-numeric ping for toInt, is only logged and delivers
            // nothing.
            Log.e(TAG, "Error checking ping", ioe)
        }
    }

    fun queuePing(target: T, url: String?) {
        Log.i(TAG, "Got a URL: " + url!!)
        requestMap[target] = url
        requestHandler!!.obtainMessage(MESSAGE_PING, target).sendToTarget()
    }

    fun clearRequestQueue() {
        requestHandler!!.removeMessages(MESSAGE_PING)
        requestMap.clear()
    }

    override fun quit(): Boolean {
        hasQuit = true
        return super.quit()
    }

    companion object {
        private const val MESSAGE_PING = 0
        private const val TAG = "PingCheckHelper"
    }
}
