package com.zentenix.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.util.Random

/**
 * The 4x4 tile board. Tile index = row * 4 + column. start() plays rounds: the sequence is shown
 * tile by tile with its tones, then the player repeats it; every right round adds one tile.
 * Every tap on a tile is reported through onTileTap, in every mode.
 */
class GameView(ctx: Context) : View(ctx) {
    enum class Mode { IDLE, SHOWING, INPUT }

    var mode = Mode.IDLE
        private set
    var onTileTap: ((Int) -> Unit)? = null
    var onRound: ((Int) -> Unit)? = null
    var onYourTurn: (() -> Unit)? = null
    var onProgress: ((Int, Int) -> Unit)? = null
    var onGameOver: ((Int) -> Unit)? = null

    private var sound: Sound? = null
    private var fast = false
    private val seq = ArrayList<Int>()
    private var pos = 0
    private val rnd = Random()
    private val handler = Handler(Looper.getMainLooper())
    /** Uptime until which each tile shows lit. */
    private val litUntil = LongArray(16)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setSound(s: Sound) { sound = s }
    fun setFast(f: Boolean) { fast = f }

    private fun litMs() = if (fast) 240L else 450L
    private fun gapMs() = if (fast) 110L else 220L

    fun start() {
        stop()
        seq.add(rnd.nextInt(16))
        round()
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
        seq.clear(); pos = 0
        mode = Mode.IDLE
    }

    /** Shows the sequence after a short lead-in, then hands over to the player. */
    private fun round() {
        mode = Mode.SHOWING
        onRound?.invoke(seq.size)
        val step = litMs() + gapMs()
        seq.forEachIndexed { k, t ->
            handler.postDelayed({ light(t, litMs()); sound?.tile(t) }, LEAD_MS + k * step)
        }
        handler.postDelayed({
            mode = Mode.INPUT; pos = 0
            onYourTurn?.invoke()
        }, LEAD_MS + seq.size * step)
    }

    private fun tap(i: Int) {
        light(i, 200)
        sound?.tile(i)
        onTileTap?.invoke(i)
        if (mode != Mode.INPUT) return
        if (i != seq[pos]) {
            sound?.fail()
            val score = seq.size - 1
            stop()
            onGameOver?.invoke(score)
            return
        }
        pos++
        onProgress?.invoke(pos, seq.size)
        if (pos == seq.size) {
            sound?.level()
            mode = Mode.SHOWING
            handler.postDelayed({ seq.add(rnd.nextInt(16)); round() }, 600)
        }
    }

    /** A short light show: every tile in turn, twice round the board. */
    fun celebrate() {
        for (k in 0 until 32) handler.postDelayed({ light(k % 16, 120) }, k * 45L)
    }

    private fun light(i: Int, ms: Long) {
        litUntil[i] = SystemClock.uptimeMillis() + ms
        invalidate()
    }

    /** The board is the largest centred square; each tile fills a quarter of it less a gap. */
    private fun tileRect(i: Int): RectF {
        val size = minOf(width, height).toFloat()
        val cell = size / 4
        val left = (width - size) / 2 + (i % 4) * cell
        val top = (height - size) / 2 + (i / 4) * cell
        val g = cell * 0.06f
        rect.set(left + g, top + g, left + cell - g, top + cell - g)
        return rect
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked != MotionEvent.ACTION_DOWN) return true
        val hit = (0 until 16).firstOrNull { tileRect(it).contains(e.x, e.y) }
        if (hit != null) tap(hit)
        return true
    }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        var pending = false
        for (i in 0 until 16) {
            val lit = litUntil[i] > now
            pending = pending || lit
            paint.color = Color.HSVToColor(if (lit) 255 else 90, floatArrayOf(i * 22.5f, 0.6f, if (lit) 1f else 0.55f))
            val r = tileRect(i)
            c.drawRoundRect(r, r.width() * 0.18f, r.width() * 0.18f, paint)
        }
        if (pending) postInvalidateDelayed(30)
    }

    companion object { private const val LEAD_MS = 700L }
}
