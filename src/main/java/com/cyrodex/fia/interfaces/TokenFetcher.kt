package com.cyrodex.fia.interfaces

interface TokenFetcher {
    /**
     * An empty token signals that none could be obtained.
     */
    fun fetchToken(callback: (String) -> Unit)
}
