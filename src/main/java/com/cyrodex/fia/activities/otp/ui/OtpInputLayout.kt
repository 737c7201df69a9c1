/*
 * Builds a row of EditText boxes from an OtpLiveData, one per position, with Space views between
 * them, and keeps the data, the box text and the focus in step. setData must run first: it stores
 * the data and builds the boxes, and update later writes a string back into them. Each box's
 * watcher pushes typed or pasted text into OtpLiveData, moves focus forward or back, and hides the
 * keyboard once the last box is filled.
 */
package com.cyrodex.fia.activities.otp.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Space
import androidx.core.view.allViews
import com.cyrodex.fia.R
import com.cyrodex.fia.activities.otp.OtpLiveData

class OtpInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
): LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    private lateinit var input: OtpLiveData

    internal fun setData(otpLiveData: OtpLiveData) {
        input = otpLiveData
        removeAllViews()

        /**
         * inflate the views
         */
        for(i in 0 until input.count) {

            val view = LayoutInflater.from(context).inflate(R.layout.input_otp, null) as EditText
            val refDivider = LayoutInflater.from(context).inflate(R.layout.divider_input_otp, null) as Space

            view.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val text = s?.toString() ?: return
                    if (text.isEmpty()) {
                        // An empty box whose slot already holds "*" counts as already cleared, so
                        // text set to "" by update does not trigger another backspace.
                        if(input.charEqualsAt(i, "*")) return
                    }
                    if(text.isNotEmpty() && text.length < 2) {
                        // A single character already stored at this slot, such as one written back
                        // by update, is ignored so the change does not loop.
                        if(input.charEqualsAt(i, text)) return
                    }
                    // Only the EditText children are kept, so index i matches box i even with the
                    // Space dividers in between.
                    val views = allViews.filter { v -> v is EditText }.toList()
                    if (text.isEmpty()) {
                        input.backspaceAt(i)
                        (i - 1).takeIf { it >= 0 }?.let {
                            views[it].requestFocus()
                        }
                    }
                    else {
                        // Text longer than one character spreads forward, so pasting "123" into
                        // box 1 fills slots 1, 2 and 3. Writes past the last slot throw and are
                        // skipped.
                        for (j in 0 until text.length) {
                            try {
                                input.setAt(i + j, text[j].toString())
                            }
                            catch (e: IndexOutOfBoundsException) {}
                        }

                        (text.length + i).let {
                            if(it < input.count)
                                views[it].requestFocus()
                            else {
                                val imm: InputMethodManager =
                                    context.getSystemService(
                                        Context.INPUT_METHOD_SERVICE
                                    ) as InputMethodManager
                                imm.hideSoftInputFromWindow(windowToken, 0)
                                clearFocus()
                            }
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

            this.addView(view)

            // Dividers go only between boxes, so there are one fewer than the box count.
            if(i < input.count - 1) {
                this.addView(refDivider)
            }
        }
    }

    fun update(value: String?) {
        if (value == null) return
        val list = allViews.filter { v -> v is EditText }.toList()
        value.forEachIndexed { index, c ->
            var c = c.toString()
            // A "*" in the data shows as an empty box.
            if(c == "*") c = ""
            (list[index] as EditText).setText(c)
        }
    }
}
