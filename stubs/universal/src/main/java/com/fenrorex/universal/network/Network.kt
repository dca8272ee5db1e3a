// Plain stand-in for the device's network monitor: the device sets hasNetwork, and each change
// is told to every registered callback.
package com.fenrorex.universal.network

import java.util.concurrent.ConcurrentHashMap

object Network {
    interface ICallback {
        fun onNetworkTransform(connected: Boolean, type: Int)
    }

    private val callbacks = ConcurrentHashMap<String, ICallback>()

    @Volatile
    var hasNetwork = true
        set(value) {
            field = value
            callbacks.values.forEach { it.onNetworkTransform(value, 0) }
        }

    fun register(name: String, callback: ICallback) {
        callbacks[name] = callback
    }
}
