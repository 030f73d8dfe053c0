package com.lorraren.app.core.utils

import com.lorraren.app.core.config.AppConfig
import java.net.URI

/** Makes image URLs from the API loadable. */
object ImageUrl {
    /** Absolute http(s) URLs stay as they are; "//host/x" gets https; other paths resolve against the API host. */
    fun fix(url: String): String = when {
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("//") -> "https:$url"
        else -> {
            val api = URI(AppConfig.apiBaseUrl)
            val port = if (api.port != -1) ":${api.port}" else ""
            "${api.scheme}://${api.host}$port/${url.removePrefix("/")}"
        }
    }
}
