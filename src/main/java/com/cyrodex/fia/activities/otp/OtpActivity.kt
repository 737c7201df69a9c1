/*
 * Hosts the OTP screens inside the NavHostFragment from R.layout.activity_otp. It reads the nav
 * controller only on first creation, when savedInstanceState is null.
 */
package com.cyrodex.fia.activities.otp

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment

import com.cyrodex.fia.R

internal class OtpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        if (savedInstanceState == null) {
            // The cast throws if R.id.container does not hold a NavHostFragment.
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.container) as NavHostFragment
            navHostFragment.navController
        }
    }
}
