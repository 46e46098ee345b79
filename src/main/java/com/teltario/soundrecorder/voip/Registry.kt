/*
 * Gives any implementing class a listener list without a field of its own. Each registry's
 * Listener-to-Handler map lives in the shared listenerMap and is created on first access of
 * registryListeners. Register, unregister, clear and notify all lock that per-registry map.
 * Notifications are posted to each listener's Handler rather than run on the caller's thread.
 */
package com.teltario.soundrecorder.voip

import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap

/**
 * Keeps listeners together with the handlers their callbacks are posted on.
 */
interface Registry<Listener> {
    /**
     * Returns the mutable listener map of this registry.
     */
    @Suppress("UNCHECKED_CAST")
    val registryListeners: MutableMap<Listener, Handler>
        get() = synchronized(listenerMap) {
            // putIfAbsent keeps the first map created for this registry, so later calls return the
            // same instance and locking on it is consistent.
            listenerMap.putIfAbsent(this@Registry, mutableMapOf())
            listenerMap[this@Registry] as MutableMap<Listener, Handler>
        }

    /**
     * Clear listeners.
     */
    fun clearListeners() {
        synchronized(registryListeners) {
            registryListeners.clear()
        }
    }

    /**
     * Register listener.
     */
    fun registerListener(listener: Listener, handler: Handler? = null) {
        synchronized(registryListeners) {
            // Without a handler, callbacks go to the calling thread's Looper, or to the main
            // Looper if that thread has none; registering the same listener again replaces its
            // handler.
            registryListeners[listener] = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())
        }
    }

    /**
     * Unregister listener.
     */
    fun unregisterListener(callback: Listener) {
        synchronized(registryListeners) {
            registryListeners.remove(callback)
        }
    }

    /**
     * Notify listeners
     */
    fun notifyListeners(invoke: Listener.() -> Unit) {
        synchronized(registryListeners) {
            registryListeners.forEach { (l, h) ->
                h.post {
                    invoke.invoke(l)
                }
            }
        }
    }

    /**
     * Notify listener.
     */
    fun notifyListener(listener: Listener, invoke: Listener.() -> Unit) {
        synchronized(registryListeners) {
            registryListeners[listener]?.post {
                invoke.invoke(listener)
            }
        }
    }

    /**
     * Weak keys let a registry's entry and its listeners disappear once the registry itself is no
     * longer referenced.
     */
    companion object {
        /**
         * Map for listeners of each registry.
         */
        val listenerMap = WeakHashMap<Registry<*>, MutableMap<Any, Handler>>()
    }
}
