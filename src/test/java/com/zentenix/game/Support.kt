package com.zentenix.game

import android.animation.ValueAnimator
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSoundPool
import stubs.AndroidKeyStoreStub
import stubs.LicenseServer
import stubs.WebViewProviderStub

// Drives MainActivity as Android and a player would: launch, wait, tap, read the screen.

/** The stand-in licence server that License calls while tests run. */
val licenseServer by lazy { LicenseServer(0) }

fun launch(): ActivityController<MainActivity> {
    AndroidKeyStoreStub.register()
    WebViewProviderStub.register()
    System.setProperty("license.server", licenseServer.url)
    // As the phone's "animator duration scale" off: running animations would move Robolectric's
    // clock on to their end, past the game's own timing.
    ValueAnimator.setDurationScale(0f)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits for a server's answer to reach the main thread. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(300) { if (done()) return; Thread.sleep(10); idle(10) }
    throw AssertionError(what)
}

fun all(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

fun MainActivity.views() = all(window.decorView)
fun MainActivity.game() = views().filterIsInstance<GameView>().single()
/** The texts on screen. */
fun View.texts() = all(this).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
fun MainActivity.texts() = window.decorView.texts()

/** Clicks the control described as [label] (icon buttons), or showing [label] as its text. */
fun View.click(label: String) {
    val v = all(this).first { it.isShown && (it.contentDescription?.startsWith(label) == true || (it is TextView && it.text.toString() == label)) }
    generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    idle(10)
}
fun MainActivity.click(label: String) = window.decorView.click(label)

/** Taps tile [i] (row * 4 + column) with a finger down and up at its centre. */
fun GameView.tap(i: Int) {
    val size = minOf(width, height); val cell = size / 4f
    val x = (width - size) / 2 + (i % 4 + 0.5f) * cell
    val y = (height - size) / 2 + (i / 4 + 0.5f) * cell
    val t = SystemClock.uptimeMillis()
    for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
}


// The browser

fun MainActivity.taps(vararg tiles: Int, gap: Long = 300) = tiles.forEach { game().tap(it); idle(gap) }
fun MainActivity.unlock() = taps(0, 3, 15, 12, 0)
fun MainActivity.web() = views().filterIsInstance<WebView>().single { it.isShown }
/** Types into the address bar and lets the page load. */
fun MainActivity.type(s: String) {
    views().filterIsInstance<EditText>().single { it.isShown }.run { setText(s); onEditorAction(EditorInfo.IME_ACTION_GO) }
    val w = web()
    shadowOf(w).webViewClient.run { onPageStarted(w, w.url, null); onPageFinished(w, w.url) }
}
fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView

/** Hears the tile tones as the player does: the sound pool's playbacks of each tile's tone. */
class Ear(private val act: MainActivity) {
    private val pool: ShadowSoundPool = shadowOf(
        Sound::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(
            MainActivity::class.java.getDeclaredField("sound").apply { isAccessible = true }.get(act)) as android.media.SoundPool)

    fun clear() = pool.clearPlayed()
    /** How often each tile's tone was played since clear. */
    fun tones() = (0 until 16).flatMap { i -> List(pool.getPathPlaybacks(File(act.cacheDir, "snd1/t$i.wav").path).size) { i } }
}

/**
 * Starts a game and repeats [rounds] rounds right; then hears the next round and returns its
 * whole sequence, with the game waiting for the player's first tap.
 */
fun MainActivity.playRounds(rounds: Int): List<Int> {
    val ear = Ear(this)
    val seq = ArrayList<Int>()
    click(if ("Play" in texts()) "Play" else "Play again")
    ear.clear()
    for (k in 0..rounds) {
        idle(8_000)
        val heard = ear.tones().toMutableList()
        seq.forEach { heard.remove(it) }
        seq += heard.single()
        if (k == rounds) break
        seq.forEach { game().tap(it); idle(50) }
        ear.clear()
    }
    return seq
}
