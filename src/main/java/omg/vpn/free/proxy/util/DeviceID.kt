/*
 * Derives a device identifier as the MD5 hash of DeviceUniqueIDHelper's unique ID, written as 32
 * lowercase hex digits.
 */
package omg.vpn.free.proxy.util

import java.math.BigInteger
import java.security.MessageDigest

class DeviceID {
    private fun md5(input: String):String {
        val md = MessageDigest.getInstance("MD5")
        // toString(16) drops leading zeros, so a digest starting with byte 0x0a would print as
        // "a…"; padStart restores the fixed 32-character length.
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
    }
    /**
     * Recomputed on every read; nothing is cached.
     */
    val deviceId: String
        get() {
            val deviceUniqueID = DeviceUniqueIDHelper.getUniqueID()
            return md5(deviceUniqueID)
        }
}
