/*
 * Reports three device facts that feed the OTP request flags. The first is whether the active
 * network is cellular. The second is whether the READ_PHONE_STATE and READ_CALL_LOG permissions
 * are both granted. The third is whether any activity in the com.whatsapp package can open a wa.me
 * link. Each check reads the system when called, and the only state kept is the
 * ConnectivityManager fetched once at construction.
 */
package com.cyrodex.fia.externals

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import androidx.core.app.ActivityCompat
import com.cyrodex.fia.interfaces.DeviceStatus

internal class DeviceStatusChecker(private val context: Context) : DeviceStatus {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


    /**
     * True only when the active network is of mobile type and is connected or connecting; with
     * Wi-Fi active or no network it returns false.
     */
    override fun isMobileDataConnected(): Boolean {
        var active: NetworkInfo? = null
        connectivityManager.activeNetworkInfo?.let {
            active = it
        }
        return (active != null) && (active?.type == ConnectivityManager.TYPE_MOBILE) && (active?.isConnectedOrConnecting == true)
    }

    override fun hasRequiredPermissions(): Boolean {
        val permissions = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG
        )

        // Returns false at the first permission that is not granted, so both must be granted for
        // true.
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }

        return true
    }

    override fun isWhatsappInstalled(): Boolean {
        val uri = "https://wa.me/"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(uri)
            setPackage("com.whatsapp")
        }
        val resolveInfos = context.packageManager.queryIntentActivities(intent, 0)
        return resolveInfos.isNotEmpty()
    }
}
