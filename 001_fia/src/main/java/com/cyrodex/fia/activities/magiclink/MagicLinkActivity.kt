package com.cyrodex.fia.activities.magiclink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyrodex.fia.ApiConfig
import com.cyrodex.fia.R

class MagicLinkActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url: Uri? = intent?.data
        if (ApiConfig.isDebug) {
            Log.i(
                "MagicLinkReceived",
                url.toString()
            )
        }
        // Relays the link to in-process receivers of this action; with no intent data the extra
        // holds the string "null".
        Intent(getString(R.string.magic_link_receiver_action))
            .run {
                putExtra("data", url.toString())
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(this)
            }
        // Finishes at once, since the activity only forwards the link.
        finish()
    }
}
