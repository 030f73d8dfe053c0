/*
 * Holds the notification list, unread count and loading flag as shared state flows, which API
 * calls fill in. load resets to page 1 of 20 items and then refreshes the count. loadMore appends
 * later pages only while hasMore is true. The mark methods update the matching items and lower the
 * count.
 */
package com.lorraren.app.features.notifications

import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiEndpoints
import com.lorraren.app.core.network.Json
import kotlinx.coroutines.flow.MutableStateFlow

object NotificationStore {
    val items = MutableStateFlow<List<AppNotification>>(emptyList())
    val unread = MutableStateFlow(0)
    val isLoading = MutableStateFlow(true)
    private var page = 1
    var hasMore = false
        private set

    suspend fun refreshUnread() {
        // Any failure, including a missing count field, leaves the previous count in place.
        runCatching { ApiClient.get(ApiEndpoints.NOTIFICATION_UNREAD_COUNT)["count"].intValue }
            .onSuccess { unread.value = it }
    }

    suspend fun load() {
        page = 1
        runCatching<Json> {
            ApiClient.get(ApiEndpoints.NOTIFICATIONS, mapOf("page" to 1, "limit" to 20))
        }.onSuccess { res ->
            items.value = res["data"].array.map(AppNotification::from)
            hasMore = res["hasMore"].bool
        }
        // Cleared even when the request fails, so the loading state always ends.
        isLoading.value = false
        refreshUnread()
    }

    suspend fun loadMore() {
        // Calling this before any successful load does nothing, since hasMore starts false.
        if (!hasMore) return
        page++
        val res = runCatching<Json> {
            ApiClient.get(ApiEndpoints.NOTIFICATIONS, mapOf("page" to page, "limit" to 20))
        }.getOrNull() ?: run { page--; return } // the failed page is asked for again next time
        items.value = items.value + res["data"].array.map(AppNotification::from)
        hasMore = res["hasMore"].bool
    }

    // Updates local state first; server errors are ignored.
    suspend fun markRead(n: AppNotification) {
        if (n.isRead) return
        items.value = items.value.map { if (it.id == n.id) it.copy(isRead = true) else it }
        // Clamped so that a count already at zero, for example after markAllRead, stays 0 rather
        // than becoming -1.
        unread.value = (unread.value - 1).coerceAtLeast(0)
        runCatching { ApiClient.patch(ApiEndpoints.notificationRead(n.id)) }
    }

    suspend fun markAllRead() {
        items.value = items.value.map { it.copy(isRead = true) }
        unread.value = 0
        runCatching { ApiClient.patch(ApiEndpoints.NOTIFICATION_READ_ALL) }
    }
}
