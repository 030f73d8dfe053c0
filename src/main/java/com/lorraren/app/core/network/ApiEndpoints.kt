/*
 * Collects the relative paths of the backend API as string constants, plus functions that build
 * paths around a given identifier. Identifiers are inserted into the template exactly as passed,
 * with no escaping. PushService posts to NOTIFICATION_FCM_TOKEN through ApiClient.
 */
package com.lorraren.app.core.network

object ApiEndpoints {
    const val LOGIN = "/login"
    const val REGISTER = "/registration"
    const val SESSION_REFRESH = "/session/refresh"
    const val SESSION_LOGOUT = "/session/logout"
    const val PROFILE = "/profile"
    const val OTP_SEND = "/otp/send"
    const val OTP_VERIFY = "/otp/verify"
    const val PASSWORD_FORGOT = "/password/forgot"

    const val SHOPS = "/shops"
    /**
     * Example: shop("42") gives "/shops/42", and shopImages("42") gives "/shops/42/images".
     */
    fun shop(id: String) = "/shops/$id"
    fun shopImages(id: String) = "/shops/$id/images"
    const val UPLOADS = "/uploads"
    const val KYC_STATUS = "/kyc/status"
    const val KYC_SUBMIT = "/kyc/submit"

    const val MARKET_CATEGORIES = "/market/categories"
    const val MARKET_PRODUCTS = "/market/products"
    /**
     * Single-item views use the singular segment and end in "/view", unlike the plural list paths.
     * Example: marketProduct("7") gives "/market/product/7/view".
     */
    fun marketProduct(id: String) = "/market/product/$id/view"
    /**
     * The category id sits directly under "/market", so marketCategoryProducts("3") gives
     * "/market/3/products".
     */
    fun marketCategoryProducts(id: String) = "/market/$id/products"

    const val MARKET_DELIVERIES = "/market/deliveries"
    fun marketDelivery(id: String) = "/market/delivery/$id/view"
    fun marketDeliveryItems(id: String) = "/market/delivery/$id/items"

    const val TRACKING_LOGS = "/tracking/logs"

    const val SUPPORT_TICKETS = "/support/tickets"
    fun supportTicket(id: String) = "/support/tickets/$id"
    fun supportMessages(id: String) = "/support/tickets/$id/messages"
    fun supportMessagesRead(id: String) = "/support/tickets/$id/messages/read"
    fun supportTyping(id: String) = "/support/tickets/$id/typing"
    fun supportClose(id: String) = "/support/tickets/$id/close"
    fun supportReopen(id: String) = "/support/tickets/$id/reopen"
    const val SUPPORT_ADMIN_PRESENCE = "/support/admin/presence"
    const val SUPPORT_HEARTBEAT = "/support/heartbeat"

    const val MARKET_ADS = "/market/ads"
    fun marketDeliveryCancel(id: String) = "/market/delivery/$id/cancel"
    const val MARKET_DELIVERY_CREATE = "/market/delivery/create"
    /**
     * This path sits under "/fulfillment" rather than "/market" and takes an order id.
     */
    fun driverLocation(orderId: String) = "/fulfillment/orders/$orderId/driver-location"

    const val NOTIFICATIONS = "/notifications"
    const val NOTIFICATION_READ_ALL = "/notifications/read-all"
    const val NOTIFICATION_UNREAD_COUNT = "/notifications/unread-count"
    /**
     * PushService.send posts the device token here in a body of the form {"token": ...}.
     */
    const val NOTIFICATION_FCM_TOKEN = "/notifications/fcm-token"
    fun notificationRead(id: String) = "/notifications/$id/read"
}
