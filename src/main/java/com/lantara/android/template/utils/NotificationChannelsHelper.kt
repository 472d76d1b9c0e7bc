/*
 * Registers the ride and chat channels with the system NotificationManager. Notifications must be
 * posted with these public ids to land in the channels. Channel names come from string resources,
 * so they follow the device language.
 */
package com.lantara.android.template.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.lantara.android.template.R

/**
 * The notification channels of push messages: ride events, and chat messages, which get their own
 * channel. Channels exist only from Android 8 (API 26); before that the ids are simply ignored.
 */
class NotificationChannelsHelper {
    companion object {
        val rideEventsId = "ride_events"
        val chatEventsId = "chat_events"

        fun createNotificationChannels(context: Context) {
            // NotificationChannel and createNotificationChannel exist only from API 26, so on
            // older versions the method returns before touching them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Both channels are high importance, matching the high priority the messages are built
            // with. Creating an existing channel again only updates its name.
            manager.createNotificationChannel(NotificationChannel(rideEventsId,
                context.getString(R.string.notification_channel_ride_events),
                NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel(chatEventsId,
                context.getString(R.string.notification_channel_chat),
                NotificationManager.IMPORTANCE_HIGH))
        }
    }
}
