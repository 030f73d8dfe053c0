package com.lorraren.app.features.support

import com.lorraren.app.R
import com.lorraren.app.core.network.Json
import java.util.Date

/** A support ticket as listed by SupportService.tickets(). */
data class SupportTicket(
    val id: String,
    val subject: String,
    val category: String,
    val status: String,
    val lastMessage: String?,
    val lastMessageAt: Date?,
    val createdAt: Date,
    val unreadCount: Int,
) {
    /** Status text and its colour resource. */
    val statusLabel: Pair<String, Int> get() = label(status)

    companion object {
        fun from(j: Json) = SupportTicket(
            id = j["id"].stringValue,
            subject = j["subject"].stringValue,
            category = j["category"].nonEmpty ?: "other",
            status = j["status"].nonEmpty ?: "open",
            lastMessage = j["lastMessage"].nonEmpty,
            lastMessageAt = j["lastMessageAt"].date,
            createdAt = j["createdAt"].date ?: Date(),
            unreadCount = j["unreadCount"].intValue,
        )

        /** Text and colour resource for a ticket status; unknown values read as open. */
        fun label(status: String): Pair<String, Int> = when (status) {
            "in_progress" -> "En cours" to R.color.warning
            "resolved" -> "Resolu" to R.color.success
            "closed" -> "Ferme" to R.color.tertiary_label
            else -> "Ouvert" to R.color.info
        }
    }
}
