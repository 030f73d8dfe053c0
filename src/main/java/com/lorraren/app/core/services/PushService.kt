/*
 * Turns incoming push messages into app events and system notifications, and registers the device
 * token with the backend. received emits the message data on messages, refreshes the unread count,
 * then posts a notification whose tap intent carries the data. dataFrom later reads that data back
 * from the launch intent. send skips the upload unless a non-empty token and a logged-in user are
 * both present. Network work runs in one shared IO scope.
 */
package com.lorraren.app.core.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.lorraren.app.MainActivity
import com.lorraren.app.R
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiEndpoints
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.notifications.NotificationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Les messages data-only sont affichés ici même si Android n’a rien montré en arrière-plan.
 */
object PushService {
    /**
     * Android keeps a user's settings per channel id, so a different id creates a new channel with
     * default settings.
     */
    const val CHANNEL_ID = "lorraren_messages"
    /**
     * show writes the data under this key and dataFrom reads it back, so both must use the same
     * key.
     */
    const val EXTRA_DATA = "push_data"

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With no replay, a map emitted while nothing collects is lost. The buffer of 8 lets tryEmit
     * succeed without suspending when collectors fall behind.
     */
    private val _messages = MutableSharedFlow<Map<String, String>>(extraBufferCapacity = 8)
    val messages: SharedFlow<Map<String, String>> = _messages

    /** Données d’un tap de notification en attente de traitement. */
    var pendingTap: Map<String, String>? = null

    /**
     * show calls this before every notify. Creating a channel with an existing id only updates its
     * name and description.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Messages Lorraren",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = AppConfig.PUSH_CHANNEL_DESCRIPTION }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    fun requestPermission(activity: ComponentActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        // registerForActivityResult throws if the activity is already started, and runCatching
        // absorbs that. The result callback ignores the answer.
        activity.runCatching {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun registerToken() {
        // Fetching the token is asynchronous. Failures are ignored, and only a successful result
        // reaches send.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { send(it) }
        }
    }

    fun send(token: String?) {
        val fcm = token ?: return
        // A token skipped here, for example because no user is logged in, is not retried anywhere
        // in this object.
        if (fcm.isEmpty() || !AuthRepository.isLoggedIn) return
        scope.launch {
            runCatching {
                ApiClient.post(
                    ApiEndpoints.NOTIFICATION_FCM_TOKEN,
                    mapOf("token" to fcm),
                )
            }
        }
    }

    internal fun received(context: Context, message: RemoteMessage) {
        val data = message.data
        _messages.tryEmit(data)
        // The unread count is refreshed even when show posts nothing.
        scope.launch { runCatching { NotificationStore.refreshUnread() } }

        // The notification payload wins, then data fields. Example: no notification block and data
        // {"message":"Hi"} give title APP_NAME and body "Hi".
        val title = message.notification?.title ?: data["title"] ?: AppConfig.APP_NAME
        val body = message.notification?.body ?: data["body"] ?: data["message"] ?: ""
        show(context, title, body, data)
    }

    private fun show(context: Context, title: String, body: String, data: Map<String, String>) {
        // On API 33 and above, nothing is posted without the permission. The data has still been
        // emitted by then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        createChannel(context)
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the stack
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The map is copied into a HashMap because the extra must be Serializable.
            putExtra(EXTRA_DATA, HashMap(data))
        }
        val pending = PendingIntent.getActivity(
            context,
            (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.brand))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        NotificationManagerCompat.from(context)
            .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }

    /**
     * Tries the map that show attached first. Otherwise it reads extras from a notification the
     * system displayed itself. Example: extras {google.message_id, type="order", gcm.n.e} give
     * {type=order}.
     */
    fun dataFrom(intent: Intent?): Map<String, String>? {
        if (intent == null) return null
        @Suppress("UNCHECKED_CAST")
        val serialized = intent.getSerializableExtra(EXTRA_DATA) as? HashMap<String, String>
        serialized?.let { return it }

        val bundle = intent.extras ?: return null
        // Extras without either key are treated as a normal launch, not a push tap.
        if (!bundle.containsKey("google.message_id") && !bundle.containsKey("type")) return null
        return bundle.keySet()
            .filter { !it.startsWith("google.") && !it.startsWith("gcm.") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()
    }
}
