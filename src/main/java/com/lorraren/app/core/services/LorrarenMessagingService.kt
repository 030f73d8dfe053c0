/*
 * Receives Firebase Cloud Messaging callbacks and passes them to PushService: a new token goes to
 * send, and each incoming message goes to received with the application context.
 */
package com.lorraren.app.core.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class LorrarenMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushService.send(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushService.received(applicationContext, message)
    }
}
