// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (see README): without Google Play
// services and Google's servers no token can be registered, so this install makes its own once,
// keeps it in its preferences and hands it out through a real Task.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val token = prefs.getString(TOKEN_KEY, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(TOKEN_KEY, it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        private const val PREFS_NAME = "firebase_messaging"
        private const val TOKEN_KEY = "token"

        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}
