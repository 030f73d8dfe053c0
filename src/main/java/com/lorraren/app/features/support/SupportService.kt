/*
 * Wraps the support-ticket API in suspend calls: listing tickets, opening one, loading a ticket's
 * subject, status and messages, posting replies and checking whether an admin is online. Each call
 * goes through ApiClient, takes its path from ApiEndpoints and reads the reply as Json. The only
 * state is the fixed category list. The id that create returns is the one that detail and send
 * take.
 */
package com.lorraren.app.features.support

import com.lorraren.app.R
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiEndpoints
import com.lorraren.app.core.network.Json

object SupportService {

    /** Support categories as (key, label, icon). */
    val categories = listOf(
        Triple("order", "Commande", R.drawable.ic_box),
        Triple("delivery", "Livraison", R.drawable.ic_truck),
        Triple("kyc", "KYC", R.drawable.ic_badge),
        Triple("payment", "Paiement", R.drawable.ic_cash),
        Triple("account", "Compte", R.drawable.ic_account),
        Triple("other", "Autre", R.drawable.ic_more),
    )

    /**
     * Each element of the reply's "data" array becomes one ticket through SupportTicket.from.
     */
    suspend fun tickets(): List<SupportTicket> =
        ApiClient.get(ApiEndpoints.SUPPORT_TICKETS)["data"].array.map { SupportTicket.from(it) }

    /**
     * Every new ticket is sent with priority "medium"; the caller cannot choose it.
     */
    suspend fun create(subject: String, message: String, category: String): String {
        val res = ApiClient.post(
            ApiEndpoints.SUPPORT_TICKETS,
            mapOf("subject" to subject, "message" to message, "category" to category, "priority" to "medium"),
        )
        // The top-level id is tried first; if it is empty, the id under "data" is returned
        // instead.
        return res["id"].nonEmpty ?: res["data"]["id"].stringValue
    }

    suspend fun detail(id: String): Detail {
        val res = ApiClient.get(ApiEndpoints.supportTicket(id))
        // The ticket may be wrapped in a "data" object or returned at the top level.
        val d: Json = if (res["data"].exists) res["data"] else res
        // A missing or empty status falls back to "open".
        return Detail(
            d["subject"].stringValue,
            d["status"].nonEmpty ?: "open",
            d["messages"].array.map(SupportMessage::from),
        )
    }

    suspend fun send(id: String, message: String, attachmentUrl: String? = null) {
        val body = mutableMapOf<String, Any?>("message" to message)
        // The attachment fields are added only when a URL is given, and their type and name are
        // always the same fixed values.
        if (attachmentUrl != null) {
            body["attachmentUrl"] = attachmentUrl
            body["attachmentType"] = "image"
            body["attachmentName"] = "photo.jpg"
        }
        ApiClient.post(ApiEndpoints.supportMessages(id), body)
    }

    /**
     * Any failure, from the network or from reading the reply, is reported as offline (false)
     * instead of being thrown.
     */
    suspend fun adminOnline(): Boolean = runCatching {
        ApiClient.get(ApiEndpoints.SUPPORT_ADMIN_PRESENCE)["adminOnline"].bool
    }.getOrDefault(false)

    data class Detail(
        val subject: String,
        val status: String,
        val messages: List<SupportMessage>,
    )
}
