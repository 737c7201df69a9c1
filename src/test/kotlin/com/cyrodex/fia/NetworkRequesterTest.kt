package com.cyrodex.fia

import android.content.Context
import android.net.ConnectivityManager
import com.cyrodex.fia.utilities.NetworkRequester
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkRequesterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun theProcessIsBoundToTheCellularNetworkUntilUnbound() {
        var unbind: (() -> Unit)? = null
        NetworkRequester().requestAvailableNetwork(context, { unbind = it }, {})
        val network = ShadowNetwork.newInstance(7)
        // The system grants the requested network.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(network)

        assertEquals(network, connectivity.boundNetworkForProcess)
        unbind!!()
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun noNetworkCallsOnUnavailable() {
        var unavailable = false
        NetworkRequester().requestAvailableNetwork(context, {}, { unavailable = true })
        shadowOf(connectivity).networkCallbacks.single().onUnavailable()
        assertTrue(unavailable)
    }
}
