package com.lorraren.app.features.main

import com.lorraren.app.features.fulfillment.PrepMissionDetailFragment
import com.lorraren.app.features.fulfillment.PrepOrderDetailFragment
import com.lorraren.app.features.notifications.NotificationsFragment
import com.lorraren.app.features.support.TicketChatFragment

object PushRouting {
    fun open(data: Map<String, String>) {
        val orderId = data["ticketId"]
        // A status starting with MISSION marks orderId as a mission id, not a preparation order.
        val status = data["status"]?.uppercase()?.startsWith("MISSION") == true
        val prepId = if (status) null else data["orderId"]
        val missionId = data["missionId"] ?: if (status) data["orderId"] else null
        // Order of checks: support ticket, mission, preparation order; anything else opens
        // notifications.
        when {
            data["type"] == "support" && orderId != null ->
                Tabs.open(TicketChatFragment.create(orderId), Tab.ACCOUNT)
            missionId != null ->
                Tabs.open(PrepMissionDetailFragment.create(missionId), Tab.TO_PREPARE)
            prepId != null ->
                Tabs.open(PrepOrderDetailFragment.create(prepId), Tab.TO_PREPARE)
            else -> Tabs.open(NotificationsFragment(), Tab.TO_PREPARE)
        }
    }
}
