/*
 * Keeps the signed-in user's profile as one immutable State inside a MutableStateFlow, so
 * observers of flow always see a whole profile at once. update builds a fresh State from a profile
 * Json, mutate derives one from the current value, and clear resets to the all-empty default.
 */
package com.lorraren.app.core.session

import com.lorraren.app.core.network.Json
import com.lorraren.app.core.utils.ImageUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The signed-in user's profile, observable through [flow]. */
object UserSession {

    data class State(
        val id: String = "",
        val email: String = "",
        val firstName: String = "",
        val lastName: String = "",
        val phone: String = "",
        val address: String = "",
        val profilePhotoUrl: String? = null,
        val kycStatus: String = "",
        val userType: String = "",
    ) {
        /**
         * Empty names are skipped, so firstName "Ana" with an empty lastName gives "Ana" with no
         * trailing space.
         */
        val fullName: String get() = listOf(firstName, lastName).filter { it.isNotEmpty() }.joinToString(" ")
        /**
         * The first letter of each non-empty name, uppercased: "ana" and "diallo" give "AD", and
         * two empty names give "".
         */
        val initials: String
            get() = listOf(firstName, lastName).mapNotNull { it.firstOrNull()?.uppercaseChar() }.joinToString("")
        val isKycApproved: Boolean get() = kycStatus == "approved"
    }

    private val state = MutableStateFlow(State())
    val flow: StateFlow<State> = state
    val current: State get() = state.value

    /** Replaces the profile from a `/profile` object; a null [userType] keeps the current one. */
    fun update(profile: Json, userType: String? = null) {
        // Every field except userType is read afresh, so a key missing from profile resets that
        // field to "", or to null for the photo.
        state.value = State(
            id = profile["id"].stringValue,
            email = profile["email"].stringValue,
            firstName = profile["firstName"].stringValue,
            lastName = profile["lastName"].stringValue,
            phone = profile["phone"].stringValue,
            address = profile["address"].stringValue,
            profilePhotoUrl = profile["profilePhoto"].nonEmpty?.let { ImageUrl.fix(it) },
            kycStatus = profile["kycStatus"].stringValue,
            userType = userType ?: profile["userType"].nonEmpty ?: current.userType,
        )
    }

    fun mutate(change: (State) -> State) {
        state.value = change(state.value)
    }

    fun clear() {
        state.value = State()
    }
}
