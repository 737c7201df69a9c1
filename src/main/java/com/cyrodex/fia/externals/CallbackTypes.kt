package com.cyrodex.fia.externals

import com.cyrodex.fia.exceptions.FIAException
import com.keypaz.device_intelligence_android.KeypazSettings

/**
 * A result or the error that replaced it; exactly one of the two is non-null.
 */
internal typealias Callback<T> = (T?, FIAException?) -> Unit

/**
 * Applied to the setup object from Keypaz before each analysis. It may return the same object or a
 * different one.
 */
internal typealias KeypazSettingsWrapper = (KeypazSettings) -> KeypazSettings

/**
 * Activity id, blocked flag, and the error when the analysis failed.
 */
internal typealias ActivityVerifiedCallback = (String, Boolean, FIAException?) -> Unit
