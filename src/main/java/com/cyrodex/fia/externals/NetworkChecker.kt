/*
 * Answers three device checks through the Android framework. It reports whether the active network
 * is a cellular connection, whether phone-state and call-log permissions are both granted, and
 * whether the package com.whatsapp has an activity for a wa.me link. The checks share only the
 * context and the connectivity manager fetched once at construction.
 */
package com.cyrodex.fia.externals

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import androidx.core.app.ActivityCompat
import com.cyrodex.fia.interfaces.DeviceCheck

class NetworkChecker(private val context: Context): DeviceCheck {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @SuppressLint("MissingPermission")
    override fun isMobileDataConnected(): Boolean {
        val info: NetworkInfo? = connectivityManager.activeNetworkInfo
        // No active network gives null and so false; a mobile network that is still connecting
        // already counts as true.
        return (info != null) &&
                info.type == ConnectivityManager.TYPE_MOBILE &&
                info.isConnectedOrConnecting
    }

    override fun hasRequiredPermissions(): Boolean {
        val permissions = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG
        )
        // The first denied permission returns false, so true needs both to be granted.
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    permission,
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return true
    }

    override fun isWhatsappInstalled(): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://wa.me/")
        intent.setPackage("com.whatsapp")
        // Pinning the intent to one package gives an empty list when that package is absent or has
        // no matching activity.
        val resolveInfo = context.packageManager.queryIntentActivities(intent, 0)
        return resolveInfo.isNotEmpty()
    }
}
