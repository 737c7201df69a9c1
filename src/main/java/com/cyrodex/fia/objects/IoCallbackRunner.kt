package com.cyrodex.fia.objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts a coroutine that runs [block] on the IO dispatcher.
internal fun runIoCallback(block: suspend () -> Unit) {
    // The coroutine starts on Main but the block is switched to IO, so blocking native work never
    // runs on the main thread.
    CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) { block() }
    }
}
