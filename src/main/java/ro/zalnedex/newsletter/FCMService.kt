/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications that open
 * FullscreenActivity on a given article. onMessageReceived hands the data map to sendNotification,
 * which builds a PendingIntent carrying article_id, makes sure the notification channel exists on
 * Oreo and later, and posts the notification under the numeric notification_id. onNewToken logs
 * the new token and subscribes the device to a fixed topic.
 */
package ro.zalnedex.newsletter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService : FirebaseMessagingService() {
    private val TAG = "DEVTEAM_DEBUG"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "fcm_from: "+remoteMessage.from)
        // A message whose data map is empty is only logged and shows nothing.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "fcm_data: "+remoteMessage.data)
            sendNotification(remoteMessage.data)
        }
    }
    override fun onNewToken(token: String) {
        Log.d(TAG, "fcm_refresh_token: $token")
        sendRegistrationToServer(token)
        // This runs on every new token, so the topic subscription is requested again for each
        // fresh token.
        selfSubscribe()
    }
    private fun sendRegistrationToServer(token: String?) {
        Log.d(TAG, "fcm_send_new_token: $token")
    }
    private fun sendNotification(messageData: Map<String,String>) {
        val intent = Intent(this, FullscreenActivity::class.java)
        // getValue throws if the key is absent, so article_id and notification_id are required.
        // Title and body are read with get and may be null.
        intent.putExtra("article_id", messageData.getValue("article_id"))
        // If a FullscreenActivity is already in the task, CLEAR_TOP removes the activities stacked
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using notification_id as the request code gives each notification its own PendingIntent;
        // FLAG_UPDATE_CURRENT gives a repeated notification_id the new article_id.
        // A non-numeric value throws NumberFormatException.
        val pendingIntent = PendingIntent.getActivity(this,
            messageData.getValue("notification_id").toInt() /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // The channel created below uses the same id, so the builder and the channel refer to one
        // channel.
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(messageData["title"])
            .setContentText(messageData["body"])
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel on each notification is harmless, because it can
            // change at most the name and not the importance.
            val channel = NotificationChannel(channelId,
                "Stiri de interes",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Posting again with an id that is already shown replaces that notification. For example,
        // two pushes with notification_id "7" leave one notification that shows the second title.
        notificationManager.notify(messageData.getValue("notification_id").toInt() /* ID of notification */, notificationBuilder.build())
    }
    private fun selfSubscribe() {
        Log.d(TAG, "fcm_self_subscribe")
        FirebaseMessaging.getInstance().subscribeToTopic("productionPush")
    }
}
