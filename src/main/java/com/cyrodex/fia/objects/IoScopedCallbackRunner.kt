package com.cyrodex.fia.objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts a coroutine that runs [block] on the IO dispatcher.
internal fun runIoScopedCallback(block: suspend () -> Unit) {
    // The launch happens on Main while block runs on IO, so a slow block never stalls the main
    // thread.
    CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) { block() }
    }
}
