/*
 * Wraps one private SharedPreferences file, named after the application package, in static getters
 * and setters for String, Int and Boolean values. Every call fetches that file again through
 * MyVPNApp.applicationContext(), so the application context must exist before any use. Writes go
 * through apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a read right after a set already sees the new value.
 */
package omg.vpn.free.proxy.util.sharedpr

import android.content.Context
import omg.vpn.free.proxy.MyVPNApp

class SharedSettings {

    companion object {

        private const val APPLICATION_NAME = "omg.vpn.free.proxy"

        /**
         * Save String to Shared Preferences
         * */
        fun setString(key: String, value: String?) {
            val prefs =
                MyVPNApp.applicationContext().getSharedPreferences(
                    APPLICATION_NAME,
                    Context.MODE_PRIVATE
                )
            val editor = prefs.edit()
            // Putting a null value removes the key, so a later getString returns the empty string.
            editor.putString(key, value)
            editor.apply()
        }

        fun getString(key: String): String {
            val prefs =
                MyVPNApp.applicationContext().getSharedPreferences(
                    APPLICATION_NAME,
                    Context.MODE_PRIVATE
                )
            // A missing key and a stored null both come back as the empty string, so callers
            // cannot tell absent, null and empty apart.
            return prefs.getString(key, "") ?: ""
        }

        /**
         * Save Int to Shared Preferences
         * */
        fun setInt(key: String, value: Int) {
            val prefs =
                MyVPNApp.applicationContext().getSharedPreferences(
                    APPLICATION_NAME,
                    Context.MODE_PRIVATE
                )
            val editor = prefs.edit()
            editor.putInt(key, value)
            editor.apply()
        }

        fun getInt(key: String): Int {

            // A missing key reads as 0.
            return  MyVPNApp.applicationContext().getSharedPreferences(
                APPLICATION_NAME,
                Context.MODE_PRIVATE
            ).getInt(key, 0)
        }

        //boolean
        fun setBoolean(key: String, value: Boolean) {
            val prefs =
                MyVPNApp.applicationContext().getSharedPreferences(
                    APPLICATION_NAME,
                    Context.MODE_PRIVATE
                )
            val editor = prefs.edit()
            editor.putBoolean(key, value)
            editor.apply()
        }

        fun getBoolean(key: String): Boolean {
            // A missing key reads as true here. It reads as false in getTryBoolean, so the two
            // getters disagree on any key that has never been written.
            return  MyVPNApp.applicationContext().getSharedPreferences(
                APPLICATION_NAME,
                Context.MODE_PRIVATE
            ).getBoolean(key, true)
        }

        fun getTryBoolean(key: String): Boolean {

            // Same lookup as getBoolean, but a missing key defaults to false.
            return  MyVPNApp.applicationContext().getSharedPreferences(
                APPLICATION_NAME,
                Context.MODE_PRIVATE
            ).getBoolean(key, false)
        }
    }
}
