/*
 * Holds one driver's id, name and a nullable phone number.
 */
package com.lorraren.app.features.fulfillment

data class DriverAccount(val id: String, val name: String, val phone: String?)
