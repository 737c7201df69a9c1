package com.cyrodex.fia.interfaces

interface TokenFetcher {
    /**
     * A null token signals that none could be obtained.
     */
    fun fetchToken(callback: (String?) -> Unit)
}
