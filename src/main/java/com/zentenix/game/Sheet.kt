/*
 * Builds a bottom-sheet dialog from an optional title, message, item list, custom view and up to
 * three buttons, and adds a helper for a labelled text input. Callers fill the sheet through the
 * chainable setters and then call build(), which puts a panel into a full-screen transparent
 * dialog, slides it up and returns a Handle; build() does not show the dialog. Item taps, button
 * taps and backdrop taps all close the sheet through Handle.dismiss(), which animates the panel
 * down before dismissing. field() returns its container and its EditText separately, so the caller
 * can place the container and still read the text.
 */
package com.zentenix.game

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Sheet: einheitliches Bottom-Sheet für alle Dialoge
 * (Titel, Text, Liste, eigene View und bis zu drei Buttons).
 */
class Sheet(private val act: MainActivity) {
    /**
     * Indices into labels, actions and the Handle's button array, so button(which) takes one of
     * these.
     */
    companion object { const val POSITIVE = 0; const val NEGATIVE = 1; const val NEUTRAL = 2 }

    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var items: List<CharSequence>? = null
    private var itemIcons: List<Int>? = null
    private var itemClick: ((Int) -> Unit)? = null
    private var view: View? = null
    /**
     * A null label means the button for that slot is not created at all.
     */
    private val labels = arrayOfNulls<CharSequence>(3)
    private val actions = arrayOfNulls<() -> Unit>(3)
    /**
     * Only read for the positive button, where it picks the "danger" pill style instead of
     * "primary".
     */
    private var dangerPositive = false

    fun setTitle(t: CharSequence) = apply { title = t }
    fun setMessage(m: CharSequence) = apply { message = m }
    fun setView(v: View) = apply { view = v }
    /**
     * Each call replaces the list, the icons and the click together, and a null icons argument
     * clears earlier icons.
     */
    fun setItems(list: Array<CharSequence>, icons: List<Int>? = null, click: (Int) -> Unit) = apply {
        items = list.toList(); itemIcons = icons; itemClick = click
    }
    /**
     * A null action still creates the button, and tapping it then only dismisses the sheet.
     */
    fun setPositiveButton(t: CharSequence, danger: Boolean = false, l: (() -> Unit)?) = apply {
        labels[POSITIVE] = t; actions[POSITIVE] = l; dangerPositive = danger
    }
    fun setNeutralButton(t: CharSequence, l: (() -> Unit)?) = apply {
        labels[NEUTRAL] = t; actions[NEUTRAL] = l
    }
    fun setNegativeButton(t: CharSequence, l: (() -> Unit)?) = apply {
        labels[NEGATIVE] = t; actions[NEGATIVE] = l
    }

    class Handle(val dialog: Dialog, private val buttons: Array<View?>, private val panel: View) {
        /**
         * Returns null for a slot that had no label, and an index outside 0..2 throws.
         */
        fun button(which: Int): View? = buttons[which]
        fun dismiss() {
            // Slides the panel down by its own height over 160 ms and dismisses the dialog only
            // when the animation ends. Any exception from dismiss is swallowed.
            panel.animate().translationY(panel.height.toFloat())
                .setDuration(160L)
                .withEndAction { runCatching { dialog.dismiss() } }.start()
        }
    }

    /**
     * The layout is fixed when this runs, but itemClick and actions are read only when a row or
     * button is tapped.
     */
    fun build(): Handle {
        val dlg = Dialog(act, android.R.style.Theme_Material_NoActionBar)
        // Declared lateinit because the click listeners below capture handle before it is assigned
        // at the end. Taps can only arrive after build() returns.
        lateinit var handle: Handle
        val buttons = arrayOfNulls<View>(3)

        val pnl = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            val cornerR = act.dpf(28f)
            background = GradientDrawable().apply {
                setColor(0xFF121829.toInt())
                // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the top corners are rounded.
                cornerRadii = floatArrayOf(cornerR, cornerR, cornerR, cornerR, 0f, 0f, 0f, 0f)
                setStroke(act.dp(1), 0x14FFFFFF)
            }
            setPadding(act.dp(20), act.dp(10), act.dp(20), act.dp(16))
            // Consumes taps on the panel so they do not reach the backdrop, which would dismiss
            // the sheet.
            isClickable = true
            addView(View(act).apply {
                background = round(0xFF39415A.toInt(), act.dpf(2f))
            }, LinearLayout.LayoutParams(act.dp(40), act.dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = act.dp(14)
            })

            // Body + Actions trennen, Content scrollt, Buttons bleiben unten
            val body = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
            }
            title?.let { body.addView(act.text(it, 20f, 0xFFF2F5FA.toInt()).apply {
                typeface = SEMIBOLD; setPadding(act.dp(4), 0, act.dp(4), act.dp(6))
            }) }
            message?.let { body.addView(act.text(it, 15f, 0xFF9AA4B8.toInt()).apply {
                setLineSpacing(0f, 1.35f); setPadding(act.dp(4), act.dp(2), act.dp(4), act.dp(8))
                setTextIsSelectable(true)
            }) }
            items?.forEachIndexed { i, label ->
                body.addView(LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = act.dp(54)
                    setPadding(act.dp(12), 0, act.dp(12), 0)
                    background = ripple(round(Color.TRANSPARENT, act.dpf(14f)))
                    isClickable = true
                    // dismiss() only starts the slide-out, so the item callback runs right away,
                    // not after the sheet has closed.
                    setOnClickListener { handle.dismiss(); itemClick?.invoke(i) }
                    // getOrNull lets an icon list shorter than the items leave the later rows
                    // without a tile.
                    itemIcons?.getOrNull(i)?.let { ico ->
                        // Icon-Kachel links neben dem Eintrag
                        val tile = FrameLayout(act).apply {
                            background = act.glass(0xFF1A2236.toInt(), act.dpf(12f))
                            addView(act.icon(ico, 0xFFF2F5FA.toInt(), 20), FrameLayout.LayoutParams(act.dp(20), act.dp(20), Gravity.CENTER))
                        }
                        addView(tile, LinearLayout.LayoutParams(act.dp(38), act.dp(38)).apply { marginEnd = act.dp(14) })
                    }
                    addView(act.text(label, 16f, 0xFFF2F5FA.toInt()).apply { typeface = MEDIUM },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }, LinearLayout.LayoutParams(-1, -2))
            }
            view?.let { body.addView(it, LinearLayout.LayoutParams(-1, -2)) }

            // Inhalt höchstens 72 % der Bildschirmhöhe hoch
            val maxH = (act.resources.displayMetrics.heightPixels * 0.72f).toInt()
            // Replaces the parent's height spec with AT_MOST maxH, so on a 2400 px screen the
            // content is capped at 1728 px and scrolls. Shorter content just wraps.
            val scroll = object : ScrollView(act) {
                override fun onMeasure(w: Int, h: Int) {
                    super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST))
                }
            }.apply {
                setVerticalScrollBarEnabled(false)
                addView(body)
            }
            addView(scroll, LinearLayout.LayoutParams(-1, -2))

            // Actions-Leiste unterhalb des scrollbaren Bodys, immer sichtbar
            val hasActions = labels.any { it != null }
            // The 12 dp spacer is added only when at least one button label is set.
            if (hasActions) {
                addView(View(act), LinearLayout.LayoutParams(1, act.dp(12)))
            }

            // Loop order is the top-to-bottom order, so the negative button sits last and is
            // shorter (48 dp instead of 54 dp).
            for (which in listOf(POSITIVE, NEUTRAL, NEGATIVE)) {
                labels[which]?.let { lbl ->
                    val pillStyle = when (which) {
                        POSITIVE -> if (dangerPositive) "danger" else "primary"
                        NEUTRAL -> "tonal"
                        else -> "text"
                    }
                    val b = act.pill(lbl.toString(), pillStyle) {
                        handle.dismiss(); actions[which]?.invoke()
                    }
                    buttons[which] = b
                    addView(b, LinearLayout.LayoutParams(-1, act.dp(if (which == NEGATIVE) 48 else 54)).apply { topMargin = act.dp(8) })
                }
            }
        }

        // The backdrop fills the window, so a tap anywhere outside the panel dismisses the sheet.
        val backdrop = FrameLayout(act).apply {
            setOnClickListener { handle.dismiss() }
            addView(pnl, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        dlg.setContentView(backdrop)

        dlg.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full-size layout makes the transparent backdrop cover the whole screen and receive
            // those outside taps.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.6f)
            // Below API 30 the keyboard is handled only by this resize mode, because the inset
            // listener below is not installed there.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // IME + Systembar-Insets
            if (Build.VERSION.SDK_INT >= 30) {
                setDecorFitsSystemWindows(false)
                // The window draws behind the system bars. The top is padded by the status-bar
                // inset, and the panel bottom by the larger of the navigation-bar and keyboard
                // insets. For example, a 48 px navigation bar and a 900 px keyboard give 16 dp +
                // 900 px.
                backdrop.setOnApplyWindowInsetsListener { v, ins ->
                    val sys = ins.getInsets(WindowInsets.Type.systemBars())
                    val ime = ins.getInsets(WindowInsets.Type.ime())
                    v.setPadding(0, sys.top, 0, 0)
                    // The base padding repeats the values set at construction, so the two must be
                    // changed together.
                    pnl.setPadding(act.dp(20), act.dp(10), act.dp(20), act.dp(16) + maxOf(sys.bottom, ime.bottom))
                    // Returning CONSUMED stops the insets from being passed on to child views.
                    WindowInsets.CONSUMED
                }
            }
        }

        // Starts the panel a full screen height below its place. The post defers the slide-in
        // until the view is attached and laid out.
        pnl.translationY = act.resources.displayMetrics.heightPixels.toFloat()
        // Panel von unten einfahren
        pnl.post {
            pnl.animate().translationY(0f).setDuration(280L)
                .setInterpolator(DecelerateInterpolator(2f)).start()
        }
        // handle is assigned here, which the listeners above need before their first tap.
        handle = Handle(dlg, buttons, pnl)
        return handle
    }
}

/** Beschriftetes Eingabefeld; liefert den Container und das EditText. */
fun MainActivity.field(label: String, value: String, secret: Boolean = false): Pair<View, EditText> {
    // Holds the label above the EditText. This holder is what gets placed in a layout.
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
        // A secret field uses the password variation so its text is masked. Otherwise suggestions
        // are turned off.
        inputType = if (secret) InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // The keyboard is asked not to learn input, and autofill is excluded, whether or not the
        // field is secret.
        imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    }
    holder.addView(e, LinearLayout.LayoutParams(-1, -2))
    return holder to e
}
