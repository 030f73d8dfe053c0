/*
 * Holds the preparer board as a StateFlow and refreshes it from
 * FulfillmentRepository.preparerBoard. A realtime mission or order event triggers each refresh
 * once listen has registered the handlers. Each handler runs on a main-thread scope, may play a
 * throttled notification tone, and then calls load. The State getters filter and sort the single
 * missions list into the pool and warehouse views each time they are read.
 */
package com.lorraren.app.features.fulfillment

import android.content.Context
import android.media.RingtoneManager
import com.lorraren.app.core.services.RealtimeService
import com.lorraren.app.core.session.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Observable state of the preparer board. Reloads on realtime order and mission
 * events and plays a short tone for newly available missions and load issues.
 */
object BoardStore {

    data class State(
        val missions: List<Mission> = emptyList(),
        val loading: Boolean = true,
        val failed: Boolean = false,
    ) {
        /**
         * The getter runs on every access, so each derived list reads the session id again rather
         * than caching it.
         */
        private val me get() = UserSession.current.id

        /** Order pool: every available mission + only MY accepted/loading. */
        val toPrepare: List<Mission>
            get() = missions
                .filter { m -> m.isAvailable || (m.status in listOf(MissionStatus.ACCEPTED, MissionStatus.LOADING) && m.isPreparedBy(me)) }
                .sortedWith(compareBy({ if (it.status == MissionStatus.LOADING) 0 else 1 }, { it.createdAt }))
        /**
         * Missions this user prepared that have moved past loading, with the most recently updated
         * first.
         */
        val readyByMe: List<Mission>
            get() = missions
                .filter { it.isPreparedBy(me) && it.status in listOf(MissionStatus.LOADED, MissionStatus.READY, MissionStatus.IN_TRANSIT, MissionStatus.SETTLEMENT, MissionStatus.COMPLETED) }
                .sortedByDescending { it.updatedAt }

        /** Warehouse views: building, in progress and ready. */
        val warehouseBuilding: List<Mission>
            get() = missions.filter { it.status.isBuilding }.sortedBy { it.createdAt }
        /**
         * Shows ACCEPTED, LOADING and LOADED missions from every preparer, with the most recently
         * updated first.
         */
        val warehouseInProgress: List<Mission>
            get() = missions.filter { it.status in listOf(MissionStatus.ACCEPTED, MissionStatus.LOADING, MissionStatus.LOADED) }.sortedByDescending { it.updatedAt }
        val warehouseReady: List<Mission>
            get() = missions.filter { it.status == MissionStatus.READY }.sortedByDescending { it.updatedAt }
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Set by listen; until then bip returns without playing anything.
     */
    private var app: Context? = null
    /**
     * Stops a second listen call from registering a duplicate set of handlers.
     */
    private var listening = false
    private var lastBip = 0L
    /**
     * SupervisorJob keeps one failing launched reload from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    suspend fun load() {
        // A failed fetch never throws; the last board is kept and failed is only
        // set when nothing has been loaded yet.
        val fresh = runCatching { FulfillmentRepository.preparerBoard() }.getOrNull()
        val cur = _state.value
        // For example, if the first fetch fails, missions stay empty and failed becomes true; if a
        // later fetch fails, the old list stays and failed is false.
        _state.value = cur.copy(missions = fresh ?: cur.missions, loading = false, failed = fresh == null && cur.missions.isEmpty())
    }

    fun listen(context: Context) {
        app = context.applicationContext
        // This sits before the guard, so every listen call subscribes again.
        RealtimeService.subscribe(FulfillmentRepository.REALTIME_ROOM)
        if (listening) return
        listening = true
        listOf("mission_update", "order_created", "order_update").forEach { type ->
            RealtimeService.on(type) { payload ->
                scope.launch {
                    // Only mission_update events can play a tone; order events just reload.
                    if (type == "mission_update") {
                        val reason = payload["reason"].string
                        if (reason == "mission_available" || reason == "load_issue") bip()
                    }
                    load()
                }
            }
        }
    }

    private fun bip() {
        val now = System.currentTimeMillis()
        // A call made 1500 ms after the last tone is dropped, and one made at 2000 ms plays.
        if (now - lastBip < 2000) return
        // The timestamp is updated before the context check, so the throttle window starts even
        // when no tone plays.
        lastBip = now
        val ctx = app ?: return
        runCatching { RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play() }
    }

}
