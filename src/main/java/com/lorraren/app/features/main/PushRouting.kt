/*
 * Turns a push payload map into a screen opened through Tabs, picking a support ticket, mission,
 * prep order or the notifications list.
 */
package com.lorraren.app.features.main

import com.lorraren.app.features.fulfillment.PrepMissionDetailFragment
import com.lorraren.app.features.fulfillment.PrepOrderDetailFragment
import com.lorraren.app.features.notifications.NotificationsFragment
import com.lorraren.app.features.support.TicketChatFragment

object PushRouting {
    fun open(data: Map<String, String>) {
        val ticketId = data["ticketId"]
        // Example: status "mission_ready" with orderId "42" and no missionId gives missionId "42"
        // and prepId null.
        val isMission = data["status"]?.uppercase()?.startsWith("MISSION") == true
        val prepId = if (isMission) null else data["orderId"]
        val missionId = data["missionId"] ?: if (isMission) data["orderId"] else null
        when {
            // A support payload without ticketId falls through to the id checks.
            data["type"] == "support" && ticketId != null ->
                Tabs.open(TicketChatFragment.create(ticketId), Tab.ACCOUNT)
            missionId != null ->
                Tabs.open(PrepMissionDetailFragment.create(missionId), Tab.TO_PREPARE)
            prepId != null ->
                Tabs.open(PrepOrderDetailFragment.create(prepId), Tab.TO_PREPARE)
            else -> Tabs.open(NotificationsFragment(), Tab.TO_PREPARE)
        }
    }
}
