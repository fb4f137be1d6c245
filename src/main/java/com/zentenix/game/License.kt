package com.zentenix.game

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * License check.
 *
 * The phone has a random anonymous ID. A token is a signed payload bound to
 * that exact ID and a plan. It is checked offline before it is activated.
 */
object License {

    // Backend base; the system property license.server points it elsewhere (a server on this machine).
    val SERVER: String get() = System.getProperty("license.server") ?: "https://license-server.example"

    const val TRIAL_DAYS = 3
    const val PRICE = "€14.99"
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    // Public half of the signing key. Safe to ship in the app (you can't
    // sign tokens with it), so tokens can be checked fully offline.
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEWjBrnzUSeLCwfF2BMWSAZmmtsSO2/AhPCFBuR62TYdmw2Bu6Pes1xxsj+4dSgRD0FxfskPNiusvy3xr6pNRe1Q=="

    private fun prefs(c: Context) = c.getSharedPreferences("lic", Context.MODE_PRIVATE)

    /** Stable anonymous ID for this phone (12 chars). */
    fun appId(c: Context): String {
        val p = prefs(c)
        p.getString("id", null)?.let { return it }
        val rnd = SecureRandom()
        // The alphabet has 32 symbols, with no I, O, 0 or 1, so nextInt(32) covers all of them. 12
        // symbols give 2^60 IDs.
        val id = (1..12).map { ALPHABET[rnd.nextInt(32)] }.joinToString("")
        p.edit().putString("id", id).apply()
        return id
    }

    /**
     * "ABCDEFGHJKLM" becomes "ABCD-EFGH-JKLM".
     */
    fun pretty(id: String) = id.chunked(4).joinToString("-")

    // ---- Time (offline clock rollback protection) ----
    fun now(c: Context): Long {
        val sys = System.currentTimeMillis() / 1000
        val p = prefs(c)
        val last = p.getLong("seen", 0L)
        if (sys > last) p.edit().putLong("seen", sys).apply()
        // The stored "seen" value only moves forward, so setting the clock back never makes time
        // go backwards here.
        return maxOf(sys, last)
    }

    private fun trialEnd(c: Context): Long {
        val p = prefs(c)
        var start = p.getLong("trial", 0L)
        // The trial starts on the first call and is stored once, so it never restarts.
        if (start == 0L) { start = now(c); p.edit().putLong("trial", start).apply() }
        // 3 days is 259200 seconds after the start.
        return start + TRIAL_DAYS * 86400L
    }

    // ---- State ----
    sealed class State {
        data class Trial(val endsAt: Long): State()
        data class Active(val pass: Pass): State()
        object Expired: State()
    }

    /** A license token: a date, the app it's bound to, and the plan. */
    data class Pass(val app: String, val until: Long, val plan: String)

    fun state(c: Context): State {
        val now = now(c)
        /**
         * A pass that has not run out wins over the trial.
         */
        current(c)?.let { if (it.until > now) return State.Active(it) }
        val te = trialEnd(c)
        return if (te > now) State.Trial(te) else State.Expired
    }

    fun current(c: Context): Pass? = prefs(c).getString("pass", null)?.let { verify(c, it) }

    // ---- Tokens ----
    /** Stores a checked token, unless it ends before a current monthly pass. */
    fun save(c: Context, token: String): Pass? {
        val p = verify(c, token) ?: return null
        val cur = current(c)
        // A shorter token over a current monthly pass is still reported as valid, but the stored
        // pass is kept.
        if (cur != null && p.until < cur.until && cur.plan == "monthly") return p
        prefs(c).edit().putString("pass", token.trim()).apply()
        return p
    }

    private fun b64(s: String) = Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Check a token (signature + this app). Doesn't activate it. */
    fun verify(c: Context, token: String): Pass? {
        return try {
            // The token is base64url(payload) "." base64url(signature); a missing part throws and
            // yields null.
            val parts = token.trim().split(".")
            val payload = b64(parts[0])
            val sig = b64(parts[1])

            val pubKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(pubKey)
            verifier.update(payload)
            // A signature that is not 64 bytes throws here and is caught, so the token is
            // rejected.
            if (!verifier.verify(der(sig))) return null

            val j = JSONObject(String(payload))
            // Payload keys: "a" is the bound ID, "u" is the end time in seconds, "p" is the plan
            // ("code" if absent).
            val tk = Pass(j.getString("a"), j.getLong("u"), j.optString("p", "code"))
            // Only a token signed for this phone's own ID is accepted.
            if (tk.app != appId(c)) return null
            tk
        } catch (e: Exception) {
            null
        }
    }

    /** Converts a raw ECDSA signature (r||s) to DER for Java. */
    private fun der(raw: ByteArray): ByteArray {
        fun part(b: ByteArray): ByteArray {
            var i = 0
            // Strips leading zero bytes but always keeps at least one byte.
            while (i < b.size - 1 && b[i].toInt() == 0) i++
            var x = b.copyOfRange(i, b.size)
            // DER integers are signed, so a first byte of 0x80 or more gets a 0x00 in front to
            // stay positive; a 32-byte r starting 0x9A becomes 33 bytes.
            if (x[0].toInt() and 0x80 != 0) x = byteArrayOf(0) + x
            return byteArrayOf(0x02, x.size.toByte()) + x
        }
        val r = part(raw.copyOfRange(0, 32))
        val s = part(raw.copyOfRange(32, 64))
        // A raw signature is two 32-byte halves, r then s, and Java wants a DER SEQUENCE of two
        // INTEGERs: 0x30, total length, then each part as 0x02, length, bytes.
        return byteArrayOf(0x30, (r.size + s.size).toByte()) + r + s
    }

    // ---- Server calls ----
    private val main = Handler(Looper.getMainLooper())

    private fun call(method: String, path: String, done: (JSONObject?) -> Unit) {
        Thread {
            val result = try {
                val con = URL(SERVER + path).openConnection() as HttpURLConnection
                con.requestMethod = method
                con.connectTimeout = 10000
                con.readTimeout = 15000
                if (method == "POST") {
                    con.doOutput = true
                    // All parameters go in the query string, so the body is empty.
                    con.outputStream.use { out -> out.write(ByteArray(0)) }
                }
                // Error bodies are parsed too, so the server's "error" text can reach the caller.
                val stream = if (con.responseCode < 400) con.inputStream else con.errorStream
                val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                JSONObject(text)
            } catch (e: Exception) { null }
            // The callback always runs on the main thread, and gets null on any failure.
            main.post { done(result) }
        }.start()
    }

    fun buyUrl(c: Context, plan: String, gift: Boolean) =
        "$SERVER/api/buy?plan=$plan&app=${appId(c)}&gift=${if (gift) 1 else 0}"

    /** Latest pass from the server — how a website purchase finds its way home. */
    fun refresh(c: Context, done: (Boolean) -> Unit = {}) {
        // The check time is saved before the request, so a failed call still counts toward the 12
        // hours.
        prefs(c).edit().putLong("lastCheck", now(c)).apply()
        call("GET", "/api/pass?app=${appId(c)}") {
            val got = it?.optString("pass").orEmpty()
            val ok = got.isNotEmpty() && save(c, got) != null
            // the same ping tells us if this pass can still be cancelled
            if (it != null) prefs(c).edit().putBoolean("cancelable", it.optBoolean("cancelable")).apply()
            done(ok)
        }
    }

    /** True when we should check with the server (every 12 hours, or when a monthly pass ends within 2 days). */
    fun needsRefresh(c: Context): Boolean {
        val now = now(c)
        val last = prefs(c).getLong("lastCheck", 0L)
        val cur = current(c)
        // 43200 s is 12 hours and 172800 s is 2 days.
        return now - last > 86400L / 2 || (cur != null && cur.plan == "monthly" && cur.until - now < 172800L)
    }

    fun cancelable(c: Context) = prefs(c).getBoolean("cancelable", false)

    /** Redeems a code: either a raw token or a code the server checks. */
    fun redeem(c: Context, input: String, done: (error: String?) -> Unit) {
        val code = input.trim()
        // Signed tokens contain a dot and server codes never do.
        if (code.contains('.')) { // raw pass code
            done(if (save(c, code) != null) null else "This code is not valid for this phone.")
            return
        }
        // a dotless code is sent to the server, which returns a pass for it
        val entered = code.uppercase().replace(" ", "")
        call("POST", "/api/redeem?app=${appId(c)}&code=${q(entered)}") {
            when {
                it == null -> done("No internet connection. Try again.")
                it.optString("pass").isNotEmpty() -> {
                    val token = it.optString("pass")
                    if (save(c, token) != null) done(null)
                    else done(it.optString("error", "This code does not work."))
                }
                else -> done(it.optString("error", "This code does not work."))
            }
        }
    }

    /** Cancels this phone's pass on the server. With [giftCode], cancels that
     *  gift pass instead and leaves the local cancelable flag as it is. */
    fun cancel(c: Context, giftCode: String? = null, done: (error: String?) -> Unit) {
        val suffix = if (giftCode != null) "&code=${q(giftCode)}" else ""
        call("POST", "/api/cancel?app=${appId(c)}$suffix") {
            when {
                it == null -> done("No internet connection. Try again.")
                it.optBoolean("ok") -> {
                    if (giftCode == null) prefs(c).edit().putBoolean("cancelable", false).apply()
                    done(null)
                }
                else -> done(it.optString("error", "Could not cancel."))
            }
        }
    }

    private fun q(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Remembers gift codes on this phone, newest first, one entry per code. */
    fun addGift(c: Context, code: String, plan: String) {
        // Drops any earlier entry for the same code before putting it first.
        val list = gifts(c).filter { it.optString("c") != code }.toMutableList()
        list.add(0, JSONObject().put("c", code).put("p", plan).put("t", now(c)))
        prefs(c).edit().putString("gifts", JSONArray(list).toString()).apply()
    }

    fun gifts(c: Context): List<JSONObject> {
        val raw = prefs(c).getString("gifts", "[]")
        val a = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    // Update check: ask the server for the newest version; done is not called if it can't be reached.
    fun version(done: (code: Int, name: String) -> Unit) {
        call("GET", "/api/version") { o -> if (o != null) done(o.optInt("code"), o.optString("name")) }
    }
}
