/*
 * Sends app events to Firebase Analytics and turns a JSON object string of parameters into a
 * Bundle. A "login" event also logs "first_login" the first time, recording that it has been sent
 * with a boolean in the activity's private preferences.
 */
package com.obridex.victoryandroid

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONException
import org.json.JSONObject

class MetricHelper {
    companion object {
        private const val LOGIN_EVENT_NAME = "login"
        private const val FIRST_LOGIN_EVENT_NAME = "first_login"
        private const val FIRST_LOGIN_STORAGE_KEY = "recorded_first_login"

        fun recordNativeEvent(mainActivity: MainActivity, eventName: String, eventParams: String) {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(mainActivity)

            if (eventName == LOGIN_EVENT_NAME) {
                // getPreferences is scoped to this activity, so the flag lives in MainActivity's
                // own preference file.
                val preferences = mainActivity.getPreferences(Context.MODE_PRIVATE)
                if (!preferences.getBoolean(FIRST_LOGIN_STORAGE_KEY, false)) {
                    firebaseAnalytics.logEvent(FIRST_LOGIN_EVENT_NAME, null)
                    with(preferences.edit()) {
                        putBoolean(FIRST_LOGIN_STORAGE_KEY, true)
                        apply()
                    }
                }
            }

            // The login event is still logged after first_login, so a first login records both
            // events.
            firebaseAnalytics.logEvent(eventName, bundleFromJson(eventParams))
        }

        private fun bundleFromJson(json: String): Bundle {
            if (TextUtils.isEmpty(json)) { return Bundle() }

            return try {
                val bundle = Bundle()
                val jsonObj = JSONObject(json)
                for (key in jsonObj.keys()) {

                    // Only String, Int and Double values are kept; for example
                    // {"a":"x","b":2,"c":true} gives a bundle with a and b only, and Long or
                    // nested values are also skipped.
                    when (val value = jsonObj[key]) {
                        is String -> bundle.putString(key, value)
                        is Int -> bundle.putInt(key, value)
                        is Double -> bundle.putDouble(key, value)
                        else -> {}
                    }
                }
                bundle

            } catch (e: JSONException) {
                Bundle()
            }
        }
    }
}
