/*
 * Intent action strings that MainActivity.buildUri checks to choose which web app page to open.
 */
package com.obridex.victoryandroid

object NotificationAction {
    const val OPEN_PATH = "OPEN_PATH"
    const val OPEN_INTEGRITY_FEED = "OPEN_INTEGRITY_FEED"
}
