/*
 * Synthesizes a short looping tune into 16-bit mono samples on a background thread, then plays it
 * through a static AudioTrack that loops without end. The "music" preference and the wanted flag
 * decide playback together. start records the wish and builds the track once, and stop clears the
 * wish and pauses. Turning music on resumes only if start was called earlier. The building flag
 * stops a second start from launching another build while one is running, and the finished track
 * is handed to the main thread before it plays.
 */
package com.zentenix.game

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

// Procedural looping background music, generated once in code.
class Music(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("game", Context.MODE_PRIVATE)
    private var track: AudioTrack? = null
    /**
     * Set by start on the caller's thread and cleared inside the main-looper post, so it is
     * volatile.
     */
    @Volatile private var building = false
    private var wanted = false

    var on: Boolean
        get() = prefs.getBoolean("music", true)
        set(v) {
            prefs.edit().putBoolean("music", v).apply()
            if (v && wanted) start() else pauseTrack()
        }

    fun start() {
        wanted = true
        if (!on) return
        // Once built, the track is reused, so later starts only resume it, and any failure from
        // play is swallowed.
        track?.let { runCatching { it.play() }; return }
        if (building) return
        building = true
        Thread {
            val data = compose()
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(data.size * 2)
                .build()
            t.write(data, 0, data.size)
            // Loops from frame 0 to the end, and a count of -1 repeats forever; in mono 16-bit
            // each short is one frame, so data.size is the frame count.
            t.setLoopPoints(0, data.size, -1)
            t.setVolume(0.32f)
            Handler(Looper.getMainLooper()).post {
                track = t
                building = false
                // Both flags are checked again because stop or the preference may have changed
                // while the thread was composing.
                if (wanted && on) runCatching { t.play() }
            }
        }.start()
    }

    fun stop() {
        wanted = false
        pauseTrack()
    }

    private fun pauseTrack() { track?.let { runCatching { it.pause() } } }

    // 8 bars over a C-Am-F-G progression, two bars per chord.
    private fun compose(): ShortArray {
        val bpm = 84.0
        val beat = 60.0 / bpm
        val prog = listOf(intArrayOf(48, 52, 55), intArrayOf(45, 48, 52),
            intArrayOf(41, 45, 48), intArrayOf(43, 47, 50))
        // Four beats per bar over 8 bars; at 84 bpm a beat is 60/84 ≈ 0.714 s, so about 22.86 s,
        // which makes n = 504000 samples at 22050 Hz.
        val totalSec = beat * 4 * 8
        val n = (RATE * totalSec).toInt()
        val mix = FloatArray(n)

        fun note(buf: FloatArray, startIdx: Double, durIdx: Double,
                 midi: Int, amp: Double, atk: Double, dec: Double, harm: Double) {
            // Equal-tempered pitch with MIDI 69 at 440 Hz, so note 48 comes out near 130.8 Hz.
            val freq = 440.0 * 2.0.pow((midi - 69) / 12.0)
            val s0 = (startIdx * RATE).toInt()
            val len = (durIdx * RATE).toInt()
            for (i in 0 until len) {
                // Notes that run past the loop end are cut off, not wrapped to the start.
                if (s0 + i >= n) break
                val t = i / RATE.toDouble()
                // Linear attack over atk seconds, exponential decay at rate dec, and a linear fade
                // over the last 0.08 s of the note.
                val env = min(1.0, t / atk) * exp(-t * dec) * min(1.0, (durIdx - t) / 0.08)
                // The fundamental plus its third harmonic, scaled by harm/3.
                val s = (sin(2 * Math.PI * freq * t) +
                         sin(6 * Math.PI * freq * t) * harm / 3.0)
                buf[s0 + i] += (s * env * amp).toFloat()
            }
        }

        for (bar in 0 until 8) {
            val ch = prog[bar / 2]
            val b = bar * beat * 4
            // soft chord pad, held over both bars of the chord
            if (bar % 2 == 0) for (no in ch) note(mix, b, beat * 8, no, 0.07, 0.6, 0.25, 0.1)
            // One octave below the chord root, restarted every bar for four beats.
            note(mix, b, beat * 4, ch[0] - 12, 0.16, 0.01, 1.2, 0.0) // sub bass
            // gentle arpeggio melody in eighth notes
            for (k in 0 until 8) {
                val scale = intArrayOf(0, 1, 2, 3, 2, 1, 2, 1)[k]
                // Index 3 picks the root two octaves up, and the other indices pick chord tones
                // one octave up; in bars 3 and 7, eighths 5 to 7 are raised two semitones.
                val midi = if (scale == 3) ch[0] + 24 else ch[scale] + 12 +
                    (if (bar % 4 == 3 && k > 4) 2 else 0)
                note(mix, b + k * beat / 2, beat * 0.9, midi, 0.10, 0.008, 4.5, 0.35)
            }
        }

        // normalize to the peak
        var peak = abs(mix[0])
        for (i in 1 until n) peak = max(peak, abs(mix[i]))
        // The floor keeps a silent mix from dividing by zero.
        val norm = peak.coerceAtLeast(0.001f)
        val out = ShortArray(n)
        // The peak maps to 85% of full scale, so every value stays inside the Short range.
        for (i in 0 until n) out[i] = (mix[i] / norm * 0.85f * 32767f).toInt()
                .toShort()
        return out
    }

    companion object {
        private const val RATE = 22050
    }
}
