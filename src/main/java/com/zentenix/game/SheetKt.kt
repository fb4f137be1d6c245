@file:JvmName("SheetKt")

package com.zentenix.game

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

/** Beschriftetes Eingabefeld; liefert den Container und das EditText. */
fun MainActivity.field(label: String, value: String, secret: Boolean = false): Pair<View, EditText> {
    // Returns both views: the holder to add to a layout, the EditText to read the value.
    val holder = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        addView(this@field.text(label, 13f, 0xFF9AA4B8.toInt()).apply {
            typeface = MEDIUM; setPadding(dp(4), 0, 0, dp(6))
        })
    }
    val e = EditText(this).apply {
        setText(value)
        setSingleLine(); textSize = 16f
        setTextColor(0xFFF2F5FA.toInt()); setHintTextColor(0xFF6B7488.toInt())
        background = this@field.glass(0xFF1A2236.toInt(), dpf(14f))
        setPadding(dp(14), dp(12), dp(14), dp(12))
        minHeight = dp(50)
        // Secret fields mask characters. Plain fields turn off keyboard suggestions.
        inputType = if (secret) InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Asks the keyboard not to learn from what is typed.
        imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        // Keeps the field out of autofill on platforms that support it.
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    }
    holder.addView(e, LinearLayout.LayoutParams(-1, -2))
    return holder to e
}
