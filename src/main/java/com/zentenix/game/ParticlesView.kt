/*
 * Draws 28 soft colored dots that rise up the view, sway sideways and twinkle, and it redraws
 * itself about every 33 ms while shown. A size change reseeds them at random places. Dots that
 * float past the top are replaced by new ones that start just below the bottom edge. Movement is
 * scaled by the time between frames, and that clock restarts after the view is hidden.
 */
package com.zentenix.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import java.util.ArrayList
import java.util.Random
import kotlin.math.sin

// Gently drifting colored sparkles.
class ParticlesView(ctx: Context) : View(ctx) {
    private class Particle(var x: Float, var y: Float, val r: Float,
                           val speed: Float, val color: Int, val phase: Float)

    private val particles = ArrayList<Particle>()
    private val rnd = Random()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var last = 0L

    private fun make(w: Int, h: Int, anywhere: Boolean) = Particle(
        rnd.nextFloat() * w,
        if (anywhere) rnd.nextFloat() * h else h + 20f,
        (2f + rnd.nextFloat() * 5f) * resources.displayMetrics.density,
        (8f + rnd.nextFloat() * 22f) * resources.displayMetrics.density,
        Color.HSVToColor(floatArrayOf(rnd.nextInt(16) * 22.5f, 0.55f, 1f)),
        rnd.nextFloat() * 6.28f)

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        particles.clear()
        for (i in 0 until 28) particles.add(make(w, h, true))
    }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        // The first frame after a start or after hiding moves nothing, and gaps are capped at 100
        // ms so that a stall doesn't make dots jump.
        val dt = if (last == 0L) 0f else (now - last).coerceAtMost(100) / 1000f
        last = now
        val t = now / 1000f
        for (i in particles.indices) {
            val p = particles[i]
            p.y -= p.speed * dt
            // The replacement is drawn this frame at its start point below the bottom edge.
            if (p.y < -20f) particles[i] = make(width, height, false)
            val tw = 0.5f + 0.5f * sin(t * 1.3f + p.phase)
            paint.color = p.color
            paint.alpha = (25 + 70 * tw).toInt()
            // slight horizontal sway
            val x = p.x + sin(t * 0.6f + p.phase) * 6f
            // A faint halo at 2.2 times the radius uses a quarter of the twinkle alpha, which runs
            // from 25 to 95, and then the core is drawn at full twinkle alpha.
            paint.alpha = (paint.alpha * 0.25f).toInt()
            c.drawCircle(x, p.y, p.r * 2.2f, paint)
            paint.alpha = (25 + 70 * tw).toInt()
            c.drawCircle(x, p.y, p.r, paint)
        }
        // The redraw loop stops while not shown, and onVisibilityAggregated restarts it.
        if (isShown) postInvalidateDelayed(33) else last = 0L
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) invalidate()
    }
}
