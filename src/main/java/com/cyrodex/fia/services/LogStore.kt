/*
 * Keeps serialized log strings in a set loaded from private shared preferences, and writes the
 * whole set back under the same key on each save.
 */
package com.cyrodex.fia.services

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class LogStore(context: LoggingService) {
    public val prefs = context.getSharedPreferences("com-cyrodex-fia", Context.MODE_PRIVATE)

    /**
     * A concurrent set, so threads can add and remove entries, and duplicates collapse.
     */
    public val logs: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
        .apply { addAll(prefs.getStringSet("logs", setOf()) ?: setOf()) }

    fun removeLog(element: String) {
        logs.remove(element)
    }

    fun save() {
        val editor = prefs.edit()
        editor.putStringSet("logs", logs)
        editor.commit()
    }
}
