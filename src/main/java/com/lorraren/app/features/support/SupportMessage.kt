/*
 * Turns one JSON object of a ticket conversation into an immutable SupportMessage. Fallbacks for a
 * missing date and a nullable attachment are applied in from.
 */
package com.lorraren.app.features.support

import com.lorraren.app.core.network.Json
import java.util.Date

/** One message of a ticket conversation. */
data class SupportMessage(
    val id: String,
    val message: String,
    val isMine: Boolean,
    val senderName: String,
    val createdAt: Date,
    val attachmentUrl: String?,
) {
    companion object {
        /**
         * A message is the user's own when senderType is "user" or the isMine flag is set. A
         * missing createdAt becomes the moment of parsing, and nonEmpty lets attachmentUrl be
         * null.
         */
        fun from(j: Json) = SupportMessage(
            id = j["id"].stringValue,
            message = j["message"].stringValue,
            isMine = j["senderType"].stringValue == "user" || j["isMine"].bool,
            senderName = j["senderName"].stringValue,
            createdAt = j["createdAt"].date ?: Date(),
            attachmentUrl = j["attachmentUrl"].nonEmpty,
        )
    }
}
