/*
 * Keys shared by notification intent extras, message data and MainActivity.buildUri.
 */
package com.obridex.victoryandroid

object NotificationArgs {
    const val PATH = "path"
    const val FEED_TARGET_ID = "feed_target_id"
    const val SEND_ID = "sendId"
    const val TITLE = "title"
    const val BODY = "body"
    const val ID = "id"
    const val TYPE = "type"
}
