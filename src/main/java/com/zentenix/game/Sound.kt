/*
 * Synthesises short tones as 16-bit mono PCM, writes each as a WAV file in a cache subfolder, and
 * loads them into a SoundPool once in the constructor. The public play methods only replay the
 * stored ids. The "sound" preference gates every playback. Files already on disk are reused as
 * they are, so changes to the synthesis only affect names that are not yet cached.
 */
package com.zentenix.game

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Procedural audio: every tone is synthesised (a sine plus a weaker octave,
 * or a square wave for the fail buzz), cached as a WAV file in the cache
 * directory and played through a SoundPool — no asset files are required.
 */
class Sound(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("game", Context.MODE_PRIVATE)
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(6)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()

    /**
     * SoundPool ids, one per tile index from 0 to 15. Calling tile(i) with any other index throws.
     */
    private val tiles = IntArray(16)
    private val fail: Int; private val level: Int; private val record: Int

    /**
     * This is read from preferences on every play, so toggling it takes effect at once. It
     * defaults to on.
     */
    var on: Boolean
        get() = prefs.getBoolean("sound", true)
        set(v) = prefs.edit().putBoolean("sound", v).apply()

    fun tile(i: Int) = play(tiles[i])
    fun fail() = play(fail)
    fun level() = play(level, 0.6f)
    fun record() = play(record)

    /**
     * Left and right volume are equal, with priority 1, no looping and normal playback rate.
     */
    private fun play(id: Int, vol: Float = 0.8f) {
        if (on) pool.play(id, vol, vol, 1, 0, 1f)
    }

    init {
        val dir = File(ctx.cacheDir, "snd1").apply { mkdirs() }
        // 16 notes: C4 major pentatonic walking upward, an octave every five notes
        val scale = intArrayOf(0, 2, 4, 7, 9)
        for (i in 0 until 16) {
            // For example, i=7 gives scale[2]=4 plus 12, which is 16 semitones above C4.
            val semis = scale[i % 5] + (i / 5) * 12
            // For i=7 this is 261.63 * 2^(16/12), about 659.3 Hz.
            val freq = 261.63 * 2.0.pow(semis / 12.0)
            tiles[i] = load(dir, "t$i", notes(listOf(freq), 0.30))
        }
        fail = load(dir, "fail", notes(listOf(155.56, 116.54), 0.22, buzz = true))
        level = load(dir, "level", notes(listOf(783.99, 1046.5), 0.08))
        record = load(dir, "record", notes(listOf(523.25, 659.25, 783.99, 1046.5, 1318.51), 0.10))
    }

    private fun load(dir: File, name: String, pcm: ShortArray): Int {
        val f = File(dir, "$name.wav")
        // An existing file is loaded without checking its contents.
        if (!f.exists()) f.writeBytes(wav(pcm))
        return pool.load(f.path, 1)
    }

    /** A note sequence with a fast attack, exponential decay and weak octave. */
    private fun notes(freqs: List<Double>, each: Double, buzz: Boolean = false): ShortArray {
        val out = ArrayList<Short>()
        for ((idx, f) in freqs.withIndex()) {
            // The last note gets an extra 0.25 s tail. For record, each 0.10 s note is 4410
            // samples and the final one is 15435.
            val n = ((each + if (idx == freqs.size - 1) 0.25 else 0.0) * RATE).toInt()
            for (i in 0 until n) {
                val t = i.toDouble() / RATE
                // The envelope ramps up linearly over 5 ms, then decays exponentially. The buzz
                // decays more slowly (5 vs 7 per second).
                val env = min(1.0, t / 0.005) * exp(-t * if (buzz) 5.0 else 7.0)
                var v = sin(2 * PI * f * t) + 0.25 * sin(2 * PI * f * 2 * t)
                if (buzz) v = if (v > 0) 0.6 else -0.6          // square wave
                // The sine peak is about 1.25 * 0.45 * 32767, roughly 18432, and the square peak
                // is about 8847, so both stay within Short range.
                out.add((v * env * 0.45 * 32767).toInt().toShort())
            }
        }
        return out.toShortArray()
    }

    private fun wav(pcm: ShortArray): ByteArray {
        val bos = ByteArrayOutputStream()
        fun s(str: String) = bos.write(str.toByteArray())
        fun i32(v: Int) = bos.write(byteArrayOf(
            (v).toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()
        ))
        fun i16(v: Int) = bos.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        val data = pcm.size * 2
        // This writes the 44-byte header. The RIFF size is 36 plus the data bytes, and the format
        // code is 1 (PCM) with one channel.
        s("RIFF"); i32(36 + data); s("WAVEfmt "); i32(16); i16(1); i16(1)
        // Byte rate is RATE*2 and block align is 2, because each mono frame is one 16-bit sample.
        i32(RATE); i32(RATE * 2); i16(2); i16(16); s("data"); i32(data)
        // Masking to 16 bits lets negative samples write their two's-complement low and high
        // bytes.
        pcm.forEach { i16(it.toInt() and 0xFFFF) }
        return bos.toByteArray()
    }

    companion object { private const val RATE = 44100 }
}
