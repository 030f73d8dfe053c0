package com.lorraren.app.core.network

/** A failed API call: HTTP [status] (0 when the server could not be reached), a readable [message] and the raw [body]. */
class ApiError(val status: Int, override val message: String, val body: Json) : Exception(message) {

    /** True when no answer came back from the server. */
    val isOffline: Boolean get() = status == 0

    companion object {
        /** Reads `error.message`, then `message`, from an error body. */
        fun from(code: Int, json: Json) = ApiError(
            code,
            json["error"]["message"].nonEmpty ?: json["message"].nonEmpty ?: "Une erreur est survenue, reessayez",
            json,
        )
    }
}
