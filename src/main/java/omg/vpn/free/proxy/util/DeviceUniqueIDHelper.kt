/*
 * Reads ANDROID_ID through MyVPNApp's static context, so it needs the application object to exist
 * first.
 */
package omg.vpn.free.proxy.util

import android.provider.Settings
import java.util.UUID
import omg.vpn.free.proxy.MyVPNApp
import omg.vpn.free.proxy.util.sharedpr.SharedSettings

object DeviceUniqueIDHelper {

    /**
     * The device's ANDROID_ID, or, where the device gives none, an id made once and kept in the
     * settings.
     */
    fun getUniqueID(): String {
        val androidId = Settings.Secure.getString(
            MyVPNApp.applicationContext().contentResolver,
            Settings.Secure.ANDROID_ID
        )
        if (!androidId.isNullOrBlank()) {
            return androidId
        }
        // A UUID is generated only while the stored value is empty, so every later call returns
        // the same id. A non-blank ANDROID_ID is returned before the stored value is ever read.
        if (SharedSettings.getString("key_device_unique_id").isEmpty()) {
            SharedSettings.setString("key_device_unique_id", UUID.randomUUID().toString())
        }
        return SharedSettings.getString("key_device_unique_id")
    }
}
