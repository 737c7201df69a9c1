package com.cyrodex.fia.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

class NetworkRequester {

    fun requestAvailableNetwork(
        context: Context,
        onAvailable: (unbindProcess: () -> Unit) -> Unit,
        onUnavailable: () -> Unit,
    ) {
        // Binding a process to a network needs API 23, so older devices report unavailability
        // straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onUnavailable()
            return
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only cellular transport is requested, so Wi-Fi alone never satisfies this request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        val callback = AvailabilityCallback(connectivityManager, onAvailable, onUnavailable)
        // The timeout makes a device that never grants a cellular network reach onUnavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectivityManager.requestNetwork(request, callback, REQUEST_TIMEOUT_MS)
            return
        }
        connectivityManager.requestNetwork(
            request, callback
        )
    }

    companion object {
        private const val REQUEST_TIMEOUT_MS = 10_000
    }

    // Binds the whole process to the granted network; the caller receives a function to undo the binding
    class AvailabilityCallback(
        private val connectivityManager: ConnectivityManager,
        private val availableAction: (() -> Unit) -> Unit,
        private val unavailableAction: () -> Unit,
    ) :
        ConnectivityManager.NetworkCallback() {

        /**
         * Passing null restores the default network for the whole process; the request is released
         * too, so a later network change doesn't run the action again.
         */
        private val unbindProcess: () -> Unit = {
            connectivityManager.bindProcessToNetwork(null)
            connectivityManager.unregisterNetworkCallback(this)
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // From here every socket in the process uses this network until the caller invokes the
            // unbind function.
            connectivityManager.bindProcessToNetwork(network)
            availableAction(unbindProcess)
        }

        override fun onUnavailable() {
            // Reached when no matching network can be granted for the request.
            super.onUnavailable()
            unavailableAction()
        }
    }
}
