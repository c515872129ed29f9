/*
 * Keeps a set of listeners per event key and calls them on demand; a single lock guards the map,
 * while listener callbacks run outside it.
 */
package io.evbenor.sockrates.client

import io.evbenor.sockrates.client.logger.ExternalLogger
import java.util.concurrent.locks.ReentrantLock

class EventManager<EventKeyType, EventListenerType>(private val logger: ExternalLogger? = null) {

    private val listenerMap = mutableMapOf<EventKeyType, MutableSet<EventListenerType>>()
    private val listenersLock = ReentrantLock()

    fun addListener(eventKey: EventKeyType, listener: EventListenerType): Boolean {
        try {
            listenersLock.lock()
            // Creates the key's set on first use; returns false if this listener is already
            // registered.
            val eventKeyListeners = listenerMap.getOrPut(eventKey) {mutableSetOf()}
            return eventKeyListeners.add(listener)
        } finally {
            listenersLock.unlock()
        }
    }

    fun removeListener(eventKey: EventKeyType, listener: EventListenerType): Boolean {
        try {
            listenersLock.lock()
            val eventKeyListeners = listenerMap[eventKey]
            // An unknown key returns false without creating a set.
            return eventKeyListeners?.remove(listener) ?: false
        } finally {
            listenersLock.unlock()
        }
    }

    fun clearListeners(eventKey: EventKeyType) {
        try {
            listenersLock.lock()
            listenerMap.remove(eventKey)
        } finally {
            listenersLock.unlock()
        }
    }

    fun clearAll() {
        try {
            listenersLock.lock()
            listenerMap.clear()
        } finally {
            listenersLock.unlock()
        }
    }

    fun multicastEvent(eventKey: EventKeyType, eventBlock: (EventListenerType) -> Unit) {
        listenersLock.lock()
        val eventKeyListeners = try {
            // Copy under the lock so callbacks run unlocked and may add or remove listeners
            // without disturbing this iteration.
            listenerMap[eventKey]?.toList()
        } finally {
            listenersLock.unlock()
        }
        eventKeyListeners?.forEach {
            try {
                eventBlock(it)
            } catch (e: Exception) {
                logger?.warn("Sockrates::error in listener of event $eventKey::${e.message}")
            }
        }
    }

    fun copyListeners(sourceEventKey: EventKeyType, destinationEventKey: EventKeyType) {
        listenersLock.lock()
        try {
            val eventKeyListeners = listenerMap[sourceEventKey]
            // A missing or empty source leaves the destination as is; otherwise the destination
            // set is replaced by a copy, not merged.
            if (eventKeyListeners != null && eventKeyListeners.isNotEmpty()) {
                listenerMap[destinationEventKey] = eventKeyListeners.toMutableSet()
            }
        } finally {
            listenersLock.unlock()
        }
    }

}
