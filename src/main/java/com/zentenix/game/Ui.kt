package com.zentenix.game

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

// Shared view helpers for the game screen, the browser and sheets.

/** System fonts by weight; the app ships no font files. */
val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
val SEMIBOLD: Typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
val HEAVY: Typeface = Typeface.create("sans-serif-black", Typeface.BOLD)

fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density

fun Context.text(t: CharSequence, sizeSp: Float, color: Int) = TextView(this).apply {
    text = t; textSize = sizeSp; setTextColor(color)
}

fun round(color: Int, radius: Float) = GradientDrawable().apply { setColor(color); cornerRadius = radius }

/** Rounded fill with a faint light edge. */
fun Context.glass(color: Int, radius: Float) = round(color, radius).apply { setStroke(dp(1), 0x1FFFFFFF) }

fun gradient(color1: Int, color2: Int, radius: Float) =
    GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(color1, color2)).apply { cornerRadius = radius }

fun ripple(d: Drawable) = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), d, null)

fun Context.icon(resId: Int, color: Int, sizeDp: Int) = ImageView(this).apply {
    // Multiplied, so each placeholder keeps its own colour under a light tint.
    setImageResource(resId); setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    scaleType = ImageView.ScaleType.FIT_CENTER
    minimumWidth = dp(sizeDp); minimumHeight = dp(sizeDp)
}

/** Round icon button; child 0 is the icon, child 1 its word. */
fun Context.iconButton(resId: Int, description: String, background: Drawable, onClick: () -> Unit) =
    FrameLayout(this).apply {
        this.background = ripple(background)
        contentDescription = description
        addView(icon(resId, 0xFFF2F5FA.toInt(), 18), FrameLayout.LayoutParams(dp(18), dp(18),
            Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = dp(6) })
        addView(text(description, 8f, 0xFFF2F5FA.toInt()).apply {
            gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = dp(3) })
        setOnClickListener { onClick() }
    }

/** Pill button in the style "primary", "danger", "tonal" or "text"; the last child is its label. */
fun Context.pill(label: String, style: String, onClick: () -> Unit) = LinearLayout(this).apply {
    gravity = Gravity.CENTER
    val r = dpf(27f)
    background = ripple(when (style) {
        "primary" -> gradient(0xFF5B8CFF.toInt(), 0xFF7C5CFF.toInt(), r)
        "danger" -> gradient(0xFFFF5B6E.toInt(), 0xFFD93A5A.toInt(), r)
        "tonal" -> glass(0xFF1F2A44.toInt(), r)
        else -> round(0x00000000, r)
    })
    addView(text(label, 16f, if (style == "text") 0xFF9AA4B8.toInt() else 0xFFF2F5FA.toInt()).apply {
        typeface = SEMIBOLD; gravity = Gravity.CENTER
    })
    setOnClickListener { onClick() }
}

fun toast(c: Context, s: String) = Toast.makeText(c, s, Toast.LENGTH_SHORT).show()
