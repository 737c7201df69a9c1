/*
 * Holds an OTP entry of count characters as one string, with "*" marking each empty slot. Every
 * edit assigns a new value, so each change is delivered to observers.
 */
package com.cyrodex.fia.activities.otp

import androidx.lifecycle.MutableLiveData

internal class OtpLiveData(val count: Int) : MutableLiveData<String>() {

    companion object {
        private const val NULL_CHAR = "*"
    }

    init {
        value = buildString {
            for (i in 0 until count) {
                append(NULL_CHAR)
            }
        }
    }

    fun charEqualsAt(i: Int, char: String): Boolean {
        return value!![i] == char[0]
    }

    fun getAt(i: Int): String {
        return value!![i].toString()
    }

    fun setAt(i: Int, char: String) {
        value = value!!.replaceRange(i until i + 1, char)
    }

    /**
     * This drops the character at i, shifts the later characters left, and pads the end. For count
     * 4, "12*4" with i=1 becomes "1" + "4", padded to "14**".
     */
    fun backspaceAt(i: Int) {
        value = buildString {
            append(value!!.substring(0, i).replace(NULL_CHAR, ""))
            append(value!!.substring(i + 1, value!!.length).replace(NULL_CHAR, ""))
            repeat(count - length) {
                append(NULL_CHAR)
            }
        }
    }

    fun isFilled(): Boolean {
        return !value!!.contains(NULL_CHAR)
    }
}
