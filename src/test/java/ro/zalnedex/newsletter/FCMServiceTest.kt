/*
 * Drives FCMService directly through a Robolectric-built instance, feeding it data-only
 * RemoteMessages and inspecting what the shadowed NotificationManager holds afterwards. Two tests
 * cover notification posting and its failure cases without touching Firebase itself. The third
 * boots Firebase through its init provider and waits on its background work. It then checks the
 * token log line and the preference-backed topic queue.
 */
package ro.zalnedex.newsletter

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FCMServiceTest {
    /**
     * JUnit builds a fresh test object for each test method, so every test gets its own service;
     * create() runs onCreate before any message arrives.
     */
    private val service = Robolectric.buildService(FCMService::class.java).create().get()
    private val manager = service.getSystemService(NotificationManager::class.java)!!

    /**
     * Wraps the pairs into a message's data map; calling it with no pairs sends an empty map.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf(*data)).build())

    @Test
    fun pushPostsNotificationThatOpensTheArticle() {
        // Both pushes share notification_id 7, so the second replaces the first: of three pushes
        // only ids 7 and 8 remain, and id 7 carries title B, body b and article 503.
        push("article_id" to "501", "notification_id" to "7", "title" to "A", "body" to "a")
        push("article_id" to "503", "notification_id" to "7", "title" to "B", "body" to "b")
        // This push has no title or body, yet it is still counted among the posted notifications.
        push("article_id" to "600", "notification_id" to "8")
        assertEquals(2, shadowOf(manager).allNotifications.size)
        val notification = shadowOf(manager).getNotification(7)
        assertEquals("B", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("b", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.logo, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals("Stiri de interes", manager.getNotificationChannel(notification.channelId).name)
        // The content intent is a PendingIntent; its shadow exposes the wrapped Intent so the
        // target activity and extra can be checked.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(FullscreenActivity::class.java.name, tap.component!!.className)
        assertEquals("503", tap.getStringExtra("article_id"))
    }

    @Test
    fun pushWithoutDataPostsNothingAndWithoutIdsThrows() {
        push()
        // Either id missing throws before anything is posted, and the empty map posts nothing, so
        // the count stays 0.
        assertThrows(NoSuchElementException::class.java) { push("article_id" to "501") }
        assertThrows(NoSuchElementException::class.java) { push("notification_id" to "7") }
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    // Firebase goes on in background threads, then on the main looper.
    private fun idleUntil(done: () -> Boolean) = repeat(1000) {
        // Runs up to 1000 rounds of 10 ms, about 10 seconds; once done() is true the remaining
        // rounds do nothing rather than exit.
        if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test
    fun newTokenQueuesTopicSubscription() {
        // Initializes the default Firebase app under this authority so
        // FirebaseMessaging.getInstance has an app to use.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ro.zalnedex.newsletter.firebaseinitprovider")
        val token = FirebaseMessaging.getInstance().token
        // Lets the initial token fetch settle before the refresh below.
        idleUntil { token.isComplete }
        service.onNewToken("token-1")
        assertTrue(ShadowLog.getLogsForTag("DEVTEAM_DEBUG").any { it.msg == "fcm_refresh_token: token-1" })
        // The queue is a string in this preferences file, written off the test thread, so the
        // check polls until the expected entry appears.
        val queue = service.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        val queued = { queue.getString("topic_operation_queue", "")!!.contains("S!productionPush") }
        idleUntil(queued)
        assertTrue(queued())
    }
}
