/*
 * Stores a tap sequence as a random 16-byte salt, a SHA-256 hex digest and the sequence length in
 * private preferences, and checks a tap history against it. ensure writes the default sequence
 * only when no hash exists yet. set replaces the salt, hash and length together.
 */
package com.zentenix.game

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

// Secret tile sequence, stored only as a salted SHA-256 of the tile indices.
// Matches against the last N taps, so earlier taps don't matter.
object Secret {
    private val DEFAULT = listOf(0, 3, 15, 12, 0)
    private fun prefs(c: Context) = c.getSharedPreferences("secret", Context.MODE_PRIVATE)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun hash(salt: String, seq: List<Int>): String {
        val d = MessageDigest.getInstance("SHA-256")
        // Indices are joined with commas, so [1, 23] and [12, 3] hash differently.
        d.update(salt.toByteArray()); d.update(seq.joinToString(",").toByteArray())
        return hex(d.digest())
    }

    fun ensure(c: Context) { if (!prefs(c).contains("hash")) set(c, DEFAULT) }

    fun set(c: Context, seq: List<Int>) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.let(::hex)
        prefs(c).edit().putString("salt", salt).putString("hash", hash(salt, seq))
            .putInt("len", seq.size).apply()
    }

    fun matches(c: Context, taps: List<Int>): Boolean {
        val p = prefs(c)
        // A missing length means no sequence was set, so nothing matches; fewer taps than the
        // length also fail.
        val n = p.getInt("len", 0); if (n == 0 || taps.size < n) return false
        return hash(p.getString("salt", "") ?: "", taps.takeLast(n)) == p.getString("hash", null)
    }
}
