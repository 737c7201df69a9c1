/*
 * Receives a magic-link deep link and rebroadcasts its URI locally, under the action named in
 * R.string.magic_link_receiver_action, with the URI in the "data" extra. It then finishes at once,
 * without showing any content.
 */
package com.cyrodex.fia.activities.magiclink

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cyrodex.fia.FIAImpl
import com.cyrodex.fia.R

internal class MagicLinkActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        if (FIAImpl.isDebug()) {
            Log.i("MagicLinkReceived", uri.toString())
        }
        // When the intent has no data, uri is null and the extra holds the text "null".
        val i = Intent(getString(R.string.magic_link_receiver_action))
            .putExtra("data", uri.toString())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i)
        finish()
    }
}
