package com.cyrodex.fia.services

import android.content.Context

class LogStore(context: LoggingService) {
    public val prefs = context.getSharedPreferences("com-cyrodex-fia", Context.MODE_PRIVATE)

    /**
     * The set from preferences must not be modified, so it is copied; a missing key yields an
     * empty set.
     */
    public val logs = prefs.getStringSet("logs", setOf())?.toMutableSet() ?: mutableSetOf()

    fun removeLog(element: String) {
        logs.remove(element)
    }

    fun save() {
        val editor = prefs.edit()
        editor.putStringSet("logs", logs)
        // commit writes synchronously before returning.
        editor.commit()
    }
}
