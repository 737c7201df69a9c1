/*
 * Broadcasts an OTP_REQUESTED handshake to the WhatsApp packages and later checks the intents
 * WhatsApp sends back. sendHandshake first checks that a WhatsApp package is installed and has a
 * receiver for the action. It then sends one broadcast per package, all carrying the same fresh
 * UUID, and records that id in private shared preferences only if at least one send succeeded.
 * Stored ids are "id|issuedAt" strings, trimmed to the newest MAX_IDS on write and to the
 * retention window on read, so isKnownHandshakeId and knownHandshakeIds see only recent ids.
 * isIntentFromWhatsapp checks the creator package of the attached PendingIntent, and the extract
 * functions read the code and request id.
 */
package com.cyrodex.fia.zerotap

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.os.BundleCompat

import com.cyrodex.fia.FIAImpl

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Sends the WhatsApp zero-tap handshake.
 *
 * The handshake Intent is broadcast to both WhatsApp Messenger and WhatsApp
 * Business. Each handshake carries one fresh `request_id`; the issued ids are
 * kept for a short time so that incoming WhatsApp intents can be matched
 * against them.
 */
object WhatsappZeroTap {

    /**
     * Cap on stored ids; writeEntries keeps only the last ten after sorting, so storing an
     * eleventh drops the oldest.
     */
    private const val MAX_IDS = 10
    /**
     * Ids older than 15 minutes (900,000 ms) are filtered out by readEntries and disappear from
     * preferences on the next write.
     */
    private val ID_RETENTION_MS: Long = TimeUnit.MINUTES.toMillis(15)

    /**
     * One stored handshake id with its issue time in epoch milliseconds from
     * System.currentTimeMillis.
     */
    data class Entry(val id: String, val issuedAt: Long)

    const val TAG: String = "FIAWhatsappZeroTap"

    private const val ACTION_OTP_REQUESTED = "com.whatsapp.otp.OTP_REQUESTED"

    const val ACTION_OTP_RETRIEVED = "com.whatsapp.otp.OTP_RETRIEVED"

    /**
     * Extra holding a PendingIntent; on incoming intents isIntentFromWhatsapp requires its creator
     * to be a WhatsApp package.
     */
    private const val EXTRA_CALLER_INFO = "_ci_"

    private const val EXTRA_CODE = "code"
    private const val EXTRA_REQUEST_ID = "request_id"
    private const val EXTRA_ERROR = "error"
    private const val EXTRA_ERROR_MESSAGE = "error_message"
    private const val EXTRA_SDK_VERSION = "SDK_VERSION"

    private const val WHATSAPP_PACKAGE = "com.whatsapp"
    private const val WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b"
    private val WHATSAPP_PACKAGES = listOf(WHATSAPP_PACKAGE, WHATSAPP_BUSINESS_PACKAGE)

    private const val PREFS = "com.cyrodex.fia.zerotap"

    private const val KEY_HANDSHAKE_IDS = "handshake_ids"

    /**
     * Broadcasts the handshake to every WhatsApp package and stores the
     * returned request_id. Returns null when WhatsApp is missing, does not
     * support the handshake, or no broadcast could be sent.
     */
    fun sendHandshake(context: Context): UUID? {
        val appContext = context.applicationContext
        // Any exception from the checks or from storage becomes null, so callers only ever see a
        // UUID or null.
        return try {
            if (!isWhatsappInstalled(appContext)) {
                if (FIAImpl.isDebug()) {
                    Log.w(TAG, "Whatsapp is not installed; zero tap is unavailable")
                }
                return null
            }
            if (!isHandshakeSupported(appContext)) {
                if (FIAImpl.isDebug()) {
                    Log.w(TAG, "The installed whatsapp is too old to support the otp handshake")
                }
                return null
            }
            val handshakeId = UUID.randomUUID()
            // map is eager, so every package gets a send attempt even after one succeeds; any then
            // reports whether at least one returned true.
            val dispatchedToAnyTarget = WHATSAPP_PACKAGES
                .map { packageName -> sendHandshakeTo(appContext, packageName, handshakeId) }
                .any { it }
            // If every send failed, nothing is stored, so no id is recorded for a handshake that
            // was never sent.
            if (!dispatchedToAnyTarget) return null

            // Stored only after dispatch, so the id can be matched when an OTP_RETRIEVED intent
            // comes back.
            storeHandshakeId(appContext, handshakeId)
            if (FIAImpl.isDebug()) {
                Log.d(
                    TAG,
                    "Sent OTP_REQUESTED handshake to whatsapp (request_id=$handshakeId)",
                )
            }
            handshakeId
        } catch (e: Exception) {
            if (FIAImpl.isDebug()) {
                Log.e(TAG, "Failed to send the whatsapp handshake", e)
            }
            null
        }
    }

    /**
     * Returns false instead of throwing, so a failure for one package does not stop the send to
     * the other.
     */
    private fun sendHandshakeTo(context: Context, whatsappPackage: String, handshakeId: UUID): Boolean {
        return try {
            val intent = Intent().apply {
                setPackage(whatsappPackage)
                action = ACTION_OTP_REQUESTED
                // FLAG_IMMUTABLE is passed only from API 31 (S) on; earlier versions pass 0.
                val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
                // The PendingIntent is created while this intent has only its package and action
                // set, before the SDK version and request id extras are added.
                putExtra(
                    EXTRA_CALLER_INFO,
                    PendingIntent.getActivity(context, 0, this, flags),
                )
                putExtra(EXTRA_SDK_VERSION, "fia-android/${FIAImpl.getVersion()}")
                putExtra(EXTRA_REQUEST_ID, handshakeId.toString())
            }
            // Success means sendBroadcast returned without throwing, not that WhatsApp received or
            // handled the broadcast.
            context.sendBroadcast(intent)
            true
        } catch (e: Exception) {
            if (FIAImpl.isDebug()) {
                Log.w(TAG, "Handshake to $whatsappPackage failed", e)
            }
            false
        }
    }

    fun isWhatsappInstalled(context: Context): Boolean =
        WHATSAPP_PACKAGES.any { packageName -> context.isPackageInstalled(packageName) }

    /**
     * An installed WhatsApp with no receiver for OTP_REQUESTED makes this false, which
     * sendHandshake treats as too old.
     */
    fun isHandshakeSupported(context: Context): Boolean =
        WHATSAPP_PACKAGES.any { packageName ->
            Intent()
                .apply {
                    setPackage(packageName)
                    action = ACTION_OTP_REQUESTED
                }
                .resolveReceivers(context)
        }

    /**
     * Missing extras, an unreadable or absent PendingIntent, or a creator outside the WhatsApp
     * packages all return false.
     */
    fun isIntentFromWhatsapp(intent: Intent): Boolean {
        val extras = intent.extras ?: run {
            if (FIAImpl.isDebug()) {
                Log.w(TAG, "Whatsapp otp intent carries no extras")
            }
            return false
        }
        val pendingIntent = runCatching {
            BundleCompat.getParcelable(extras, EXTRA_CALLER_INFO, PendingIntent::class.java)
        }.getOrNull() ?: run {
            if (FIAImpl.isDebug()) {
                Log.w(TAG, "Whatsapp otp intent has no $EXTRA_CALLER_INFO extra")
            }
            return false
        }
        // A null creatorPackage is not in the list, so it is rejected like any other package.
        val creatorPackage = pendingIntent.creatorPackage
        if (creatorPackage !in WHATSAPP_PACKAGES) {
            if (FIAImpl.isDebug()) {
                Log.w(TAG, "Whatsapp otp intent was created by $creatorPackage, not whatsapp")
            }
            return false
        }
        return true
    }

    fun extractCode(intent: Intent): String? = intent.getStringExtra(EXTRA_CODE)

    fun extractHandshakeId(intent: Intent): String? = intent.getStringExtra(EXTRA_REQUEST_ID)

    fun logDebugSignals(intent: Intent) {
        // Returns silently unless an error extra is present; a missing error message is logged as
        // "null".
        val error = intent.getStringExtra(EXTRA_ERROR) ?: return
        val errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE)
        if (FIAImpl.isDebug()) {
            Log.e(TAG, "Whatsapp zero tap debug signal: $error - $errorMessage")
        }
    }

    fun isKnownHandshakeId(context: Context, handshakeId: String?): Boolean =
        handshakeId != null && readEntries(context).any { it.id == handshakeId }

    fun knownHandshakeIds(context: Context): List<String> =
        readEntries(context).map { it.id }

    private fun Context.isPackageInstalled(packageName: String): Boolean =
        try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    private fun Intent.resolveReceivers(context: Context): Boolean {
        return runCatching {
            // Any exception from the query counts as no receivers.
            context.packageManager.queryBroadcastReceivers(this, 0).isNotEmpty()
        }.getOrElse { false }
    }

    private fun storeHandshakeId(context: Context, handshakeId: UUID) {
        // Reading first drops expired and malformed entries, so this rewrite also prunes them.
        val entries = readEntries(context)
        writeEntries(
            context,
            entries + Entry(handshakeId.toString(), System.currentTimeMillis()),
        )
    }

    // Stored values are "id|issuedAt"; expired or malformed values are skipped.
    private fun readEntries(context: Context): List<Entry> {
        // The elvis fallback covers the nullable return type of getStringSet.
        val raw = prefs(context).getStringSet(KEY_HANDSHAKE_IDS, emptySet()) ?: emptySet()
        // For example, with now at 1,000,000,000 ms the cutoff is 999,100,000, and entries issued
        // at or after it are kept.
        val cutoff = System.currentTimeMillis() - ID_RETENTION_MS
        return raw.mapNotNull { value ->
            val id = value.substringBefore('|', missingDelimiterValue = "")
            val issuedAt = value.substringAfter('|', missingDelimiterValue = "").toLongOrNull()
            if (id.isEmpty() || issuedAt == null) null else Entry(id, issuedAt)
        }.filter { it.issuedAt >= cutoff }
            .sortedBy { it.issuedAt }
    }

    private fun writeEntries(context: Context, entries: List<Entry>) {
        // Entries arrive sorted oldest first with the new one last, so takeLast keeps the ten
        // newest; the set loses order, which readEntries restores with sortedBy.
        val value = entries.takeLast(MAX_IDS).map { "${it.id}|${it.issuedAt}" }.toSet()
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(context)
            .edit()
            .putStringSet(KEY_HANDSHAKE_IDS, value)
            .apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
