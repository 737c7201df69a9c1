package com.cyrodex.fia

import android.app.PendingIntent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cyrodex.fia.exceptions.FIAException
import com.cyrodex.fia.services.LoggingService
import com.cyrodex.fia.standin.StandInServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

/**
 * What the host app and the phone do around the SDK in the tests: one stand-in server for the whole
 * run (on the port fia.log_url names), a fresh initialize per test with LoggingService bound, and
 * the main looper turned while the SDK works in the background.
 */
object FiaTestSupport {
    const val MERCHANT_KEY = "merchant-key"
    const val MERCHANT_APP_ID = "merchant-app"

    val server: StandInServer by lazy {
        // Started once, on first use. fia.log_url must be set and carry an explicit port, or port
        // is -1.
        StandInServer(URI(System.getProperty("fia.log_url")).port, merchantKey = MERCHANT_KEY).start()
    }

    /** Starts each test from the stand-in's default auth type and a freshly initialized SDK. */
    fun initialize(): LoggingService {
        server.authType = "OTP_SMS"
        server.onNetworkVerification = {}
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(LoggingService::class.java).create().get()
        // Makes bindService for LoggingService connect to this built instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LoggingService::class.java), service.onBind(Intent())
        )
        // Cleared so that initialize runs again instead of seeing a previous test's setup.
        FIAImpl.isInitialized = false
        FIAFactory.getInstance().initialize(app, MERCHANT_KEY, MERCHANT_APP_ID)
        // Runs the main-looper work that initialize posted.
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    fun activity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /** Installs [pkg] with an activity for wa.me links and, with [zeroTap], the handshake receiver. */
    fun installWhatsapp(pkg: String, zeroTap: Boolean = false) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply { packageName = pkg })
        val main = ComponentName(pkg, "$pkg.Main")
        packageManager.addActivityIfNotPresent(main)
        // Lets wa.me links resolve to this package.
        packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
            addDataAuthority("wa.me", null)
        })
        if (!zeroTap) return
        val receiver = ComponentName(pkg, "$pkg.OtpRequestedReceiver")
        packageManager.addReceiverIfNotPresent(receiver)
        // This is what queryBroadcastReceivers finds in isHandshakeSupported.
        packageManager.addIntentFilterForReceiver(receiver, IntentFilter("com.whatsapp.otp.OTP_REQUESTED"))
    }

    /** The intent WhatsApp sends back with the code, its caller info made by [creator]. */
    fun otpRetrieved(code: String, creator: String) = Intent("com.whatsapp.otp.OTP_RETRIEVED")
        .putExtra("code", code)
        .putExtra("_ci_", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), creator.hashCode(), Intent(), PendingIntent.FLAG_IMMUTABLE)
            .also { shadowOf(it).setCreatorPackage(creator) })

    val connectivity: ConnectivityManager
        get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    /**
     * Answers the SDK's request for the cellular network as the system would: [network], or none
     * (which releases the request). A granted request stays until the SDK releases it.
     */
    fun answerCellularRequest(network: Network?) {
        // Waits until the SDK has registered its network request.
        await { shadowOf(connectivity).networkCallbacks.isNotEmpty() }
        // Copied first because unregistering changes the callback collection during the loop.
        shadowOf(connectivity).networkCallbacks.toList().forEach {
            if (network != null) {
                it.onAvailable(network)
            } else {
                // Unregistered before onUnavailable, as the system releases a request that is
                // never granted.
                connectivity.unregisterNetworkCallback(it)
                it.onUnavailable()
            }
        }
    }

    /** Turns the main looper until [done] holds, for at most ten seconds. */
    fun await(done: () -> Boolean) {
        // Ten seconds from now.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives the SDK's background threads time to post their work.
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    /** Runs [start] and gives the error it reports, or null when it succeeded. */
    fun outcome(start: ((FIAException) -> Unit, () -> Unit) -> Unit): FIAException? {
        var error: FIAException? = null
        var succeeded = false
        // start receives the error callback first and the success callback second.
        start({ error = it }) { succeeded = true }
        await { error != null || succeeded }
        return error
    }

    /** Runs [start] and waits for the value it hands its callback. */
    fun <T : Any> result(start: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        start { value = it }
        await { value != null }
        // await has already asserted that value is set.
        return value!!
    }
}
