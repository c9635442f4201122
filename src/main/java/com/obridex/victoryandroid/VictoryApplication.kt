/*
 * Starts Firebase when the application process starts, before activities and services run.
 */
package com.obridex.victoryandroid

import android.app.Application
import com.google.firebase.FirebaseApp

class VictoryApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }

}
