package com.cyrodex.fia

import com.cyrodex.fia.interfaces.FIA

/**
 * Factory for obtaining the default [FIA] implementation. The returned instance is a singleton.
 */
class FIAFactory {

    companion object {
        /**
         * Created eagerly with the companion, so every caller of getInstance shares this one
         * instance and its initialization state.
         */
        private val impl = FIAImpl()

        /**
         * Returns the default [FIA] implementation.
         */
        @JvmStatic
        fun getInstance(): FIA {
            return impl
        }

        @JvmStatic
        private fun doNothing() {}
    }

}
