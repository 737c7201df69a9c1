// Stand-in for the Keypaz device-intelligence SDK (see README.md, "Stand-ins").
package com.keypaz.device_intelligence_android

class BadConnectionException(message: String? = null) : Exception(message)

class UninitializedException : Exception("Keypaz is not initialized.")
