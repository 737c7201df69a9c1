// Example host: a merchant app that verifies a phone number with FIA, run under Robolectric (the
// host) against the stand-in API server, which it starts. Not part of the test suite; the README
// gives the command.
package com.cyrodex.fia.example

import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.cyrodex.fia.FIAFactory
import com.cyrodex.fia.standin.StandInServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/** The merchant app's screen: initialize, request a login OTP, validate the code the user enters. */
class MerchantActivity : FragmentActivity() {
    /**
     * Set once the login request fails, validation fails or validation succeeds; ExampleHost.run
     * polls it to know when to stop turning the main looper.
     */
    var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fia = FIAFactory.getInstance()
        fia.initialize(this, ExampleHost.MERCHANT_KEY, "example-merchant-app")
        println("[host] FIA initialized")
        val phone = System.getProperty("example.phone")
        println("[host] requesting a login OTP for $phone")
        // The single callback gets a promise either way, so hasException is checked first and the
        // failure path returns before any validation.
        fia.otp(this).login(phone) { promise ->
            if (promise.hasException) {
                println("[host] the request failed: ${promise.exception.message}")
                finished = true
                return@login
            }
            println("[host] OTP requested: transaction ${promise.transactionId}, " +
                "auth type ${promise.authType}, ${promise.digitCount} digits")
            val code = ExampleHost.server.transactions.getValue(promise.transactionId).otp
            println("[host] the user enters the code the stand-in delivered: $code")
            // The first lambda takes the failure and the trailing one runs on success; both end
            // the run.
            promise.validate(code, {
                println("[host] validation failed: ${it.message}")
                finished = true
            }) {
                println("[host] the phone number is verified")
                finished = true
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    companion object {
        const val MERCHANT_KEY = "example-merchant-key"
        lateinit var server: StandInServer
    }

    @Test
    fun run() {
        server = StandInServer(System.getProperty("example.port").toInt(), merchantKey = MERCHANT_KEY).start()
        // setup drives the activity through onCreate, so the login request starts here.
        val activity = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        // Idling the main looper lets queued callbacks run; the loop gives up after 30 s.
        while (!activity.finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Stopped before the check, so the server also stops on a timeout.
        server.stop()
        check(activity.finished) { "no answer within 30 s" }
    }
}

/** `ExampleHostKt <phone> [port]`: runs the merchant app once and exits. */
fun main(args: Array<String>) {
    val port = args.getOrNull(1) ?: "18090"
    System.setProperty("example.phone", args.getOrNull(0) ?: "+628123456789")
    System.setProperty("example.port", port)
    System.setProperty("fia.base_url", "http://127.0.0.1:$port")
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println("[host] ${it.trace}") }
    // The exit status is 0 only when the test passed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
