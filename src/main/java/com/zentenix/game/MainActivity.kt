/*
 * Runs a tile-memory game screen with a browser layer behind it that a matching sequence of tile
 * taps reveals. Tile taps reach secretTap, which keeps a short timed history and asks
 * Secret.matches. A match calls showBrowser, which builds the Browser once, stacks it over the
 * game layer and keeps the activity out of recents screenshots. showGame reverses this and is
 * reached from back handling, from onPause unless launchInternal set internalLaunch, and from the
 * once-a-second lockCheck when lastActivity is older than store.autoLockSec. Every touch or key
 * event refreshes lastActivity, both in the activity window and in sheets opened through show.
 */
package com.zentenix.game

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Tile memory game. A secret sequence of tile taps reveals the hidden browser,
 * which falls back to the game on back, on leaving the app or after inactivity.
 */
class MainActivity : Activity() {

    lateinit var store: Store
    /**
     * Host for the game layer and, once unlocked, the browser's root; it also takes the system bar
     * and keyboard padding and carries the lockCheck posts.
     */
    lateinit var root: FrameLayout
    private lateinit var gameLayer: View
    // Created on first unlock.
    private var browser: Browser? = null
    /**
     * True while the browser layer is visible; only showBrowser and showGame change it, and
     * lockCheck, dlReceiver, handleBack and onResume branch on it.
     */
    var browserShown = false
        private set
    /**
     * Set by launchInternal just before starting another activity so the onPause that follows does
     * not relock; onResume clears it, so it covers a single leave-and-return.
     */
    private var internalLaunch = false
    /**
     * SystemClock.uptimeMillis of the latest input, which lockCheck compares against the auto-lock
     * period.
     */
    private var lastActivity = 0L
    /**
     * Pending file-chooser callback; onActivityResult delivers the picked Uris for REQ_FILE and
     * then drops the reference so it is answered once.
     */
    var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Lets showGame tell whether it runs in the foreground, so it does not restart music or
     * animations while the activity is paused.
     */
    private var resumed = false
    private lateinit var sound: Sound
    private lateinit var music: Music
    /**
     * Sheets opened through show that are still on screen; showGame dismisses them all before
     * relocking.
     */
    private val sheets = ArrayList<Sheet.Handle>()
    /**
     * Private prefs holding the "fast" mode flag, the "played" counter and separate best scores
     * under "best" and "best_fast".
     */
    private val gamePrefs by lazy { getSharedPreferences("game", MODE_PRIVATE) }
    private lateinit var logo: ImageView
    private lateinit var status: TextView
    private lateinit var popup: TextView
    private lateinit var game: GameView
    private lateinit var musicBtn: FrameLayout
    private lateinit var soundBtn: FrameLayout
    private lateinit var levelChip: TextView
    private lateinit var bestChip: TextView
    private lateinit var gamesChip: TextView
    private lateinit var modeRow: FrameLayout
    private lateinit var thumb: View
    private lateinit var playBtn: LinearLayout
    private lateinit var playLabel: TextView
    private lateinit var classicLabel: TextView
    private lateinit var fastLabel: TextView
    /**
     * Most recent tile indices, at most 12, cleared after a 4-second gap, when a game starts and
     * after a match.
     */
    private val taps = ArrayDeque<Int>()
    private var lastTap = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        store = Store(this)
        Secret.ensure(this)
        License.appId(this)

        root = FrameLayout(this).apply { setBackgroundColor(0xFF070A12.toInt()) }

        // From API 30 the window draws behind the system bars, so root pads itself from the insets
        // instead.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                // Bottom padding is the larger of the bar and keyboard insets: with a 48 px
                // navigation bar and an 800 px keyboard open it becomes 800, keeping content above
                // the keyboard.
                v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
                // Returning CONSUMED keeps the same insets from being dispatched on to child
                // views.
                WindowInsets.CONSUMED
            }
        }

        gameLayer = buildGame()
        // Added first, so a browser root added later by showBrowser draws above it.
        root.addView(gameLayer, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)

        // On API 33 and later back arrives through this callback; older releases route it through
        // onBackPressed, and both end in handleBack.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT) { handleBack() }
        }

        // Auto-lock check, once a second.
        root.postDelayed(lockCheck, 1_000)

        // On API 33 and later an explicit export flag is passed; earlier releases get 0.
        registerReceiver(dlReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            if (Build.VERSION.SDK_INT >= 33) RECEIVER_EXPORTED else 0)
    }

    /**
     * Relocks only when the browser is shown, the activity is resumed, autoLockSec is positive,
     * the browser is not busy and input has been idle longer than the period: with 60 s and the
     * last input at uptime 10 000 ms, the tick at 70 001 ms relocks. It reposts itself every time,
     * whatever the outcome.
     */
    private val lockCheck = object : Runnable {
        override fun run() {
            val browser = browser
            val secs = store.autoLockSec
            if (browserShown && resumed && browser != null && secs > 0
                && !browser.isBusy()
                && SystemClock.uptimeMillis() - lastActivity > secs * 1000L) showGame()
            root.postDelayed(this, 1_000)
        }
    }

    /** Announces finished downloads while the browser is shown. */
    private val dlReceiver = object : BroadcastReceiver() {
        // Broadcasts that arrive while the game is shown are ignored.
        override fun onReceive(c: Context, i: Intent) {
            if (browserShown) toast(this@MainActivity, "Download finished · Menu → Downloads")
        }
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(dlReceiver) }
        super.onDestroy()
    }

    /**
     * Builds the game screen once: particles behind a vertical column holding the sound toggles,
     * logo, status, stat chips, the GameView with its popup overlay, the mode switch and the play
     * button. It then wires the GameView callbacks to status, chips, prefs and the secret tap
     * check. Sound and Music are created here, so they exist before onResume starts music.
     */
    private fun buildGame(): View {
        sound = Sound(this)
        music = Music(this)

        val r = FrameLayout(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF131A31.toInt(), 0xFF070A12.toInt(), 0xFF070A12.toInt()))
        }

        r.addView(ParticlesView(this), FrameLayout.LayoutParams(-1, -1))

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(8), dp(20), dp(22))
        }
        r.addView(layout, FrameLayout.LayoutParams(-1, -1))

        layout.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            musicBtn = iconButton(R.drawable.ic_music, "Music",
                glass(0x991A2236.toInt(), dpf(22f))) {
                    music.on = !music.on; updateSoundBtns()
                }
            soundBtn = iconButton(R.drawable.ic_volume, "Sound effects",
                glass(0x991A2236.toInt(), dpf(22f))) {
                    sound.on = !sound.on; updateSoundBtns()
                }
            addView(musicBtn, LinearLayout.LayoutParams(dp(44), dp(44)).also { it.marginEnd = dp(10) })
            addView(soundBtn, LinearLayout.LayoutParams(dp(44), dp(44)))
        }, LinearLayout.LayoutParams(-1, -2))

        logo = ImageView(this).apply {
            setImageResource(R.drawable.logo)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Tile Memory"
        }
        layout.addView(logo, LinearLayout.LayoutParams(-1, dp(84)).apply { leftMargin = dp(24); rightMargin = dp(24) })

        status = text(IDLE_MSG, 16f, 0xFFF2F5FA.toInt()).apply {
            gravity = Gravity.CENTER; typeface = MEDIUM; setLineSpacing(0f, 1.25f)
        }
        layout.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        layout.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            levelChip = chip(); bestChip = chip(); gamesChip = chip()
            addView(levelChip, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
            addView(bestChip, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
            addView(gamesChip)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        game = GameView(this).apply { setSound(sound) }

        popup = text("", 34f, 0xFFF2F5FA.toInt()).apply {
            gravity = Gravity.CENTER; typeface = HEAVY
            setShadowLayer(dpf(16f), 0f, 0f, 0xFF5B8CFF.toInt())
            alpha = 0f
        }
        layout.addView(FrameLayout(this).apply {
            addView(game, FrameLayout.LayoutParams(-1, -1))
            addView(popup, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(10); bottomMargin = dp(12) })

        // Segmented Classic/Fast switch: the thumb slides under the selected label.
        modeRow = FrameLayout(this).apply {
            background = glass(0xCC121829.toInt(), dpf(22f))
            setPadding(dp(4), dp(4), dp(4), dp(4))
            thumb = View(this@MainActivity).apply {
                background = gradient(0xFF5B8CFF.toInt(), 0xFF7C5CFF.toInt(), dpf(18f))
            }
            // The thumb and each label share 116 × 36 dp, so translating the thumb by 116 dp puts
            // it exactly under the Fast label.
            addView(thumb, FrameLayout.LayoutParams(dp(116), dp(36)))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                classicLabel = text("Classic", 14f, 0xFFF2F5FA.toInt()).apply {
                    gravity = Gravity.CENTER; typeface = SEMIBOLD; setOnClickListener { setFast(false) }
                }
                fastLabel = text("Fast", 14f, 0xFFF2F5FA.toInt()).apply {
                    gravity = Gravity.CENTER; typeface = SEMIBOLD; setOnClickListener { setFast(true) }
                }
                addView(classicLabel, LinearLayout.LayoutParams(dp(116), dp(36)))
                addView(fastLabel, LinearLayout.LayoutParams(dp(116), dp(36)))
            })
        }
        layout.addView(modeRow, LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = dp(14) })

        playBtn = pill("Play", "primary") { startGame() }
        // Takes the pill's last child as its label, which must be a TextView or the cast throws;
        // keeping it lets showIdleControls switch the text between "Play" and "Play again".
        playLabel = playBtn.getChildAt(playBtn.childCount - 1) as TextView
        playLabel.textSize = 18f
        layout.addView(playBtn, LinearLayout.LayoutParams(dp(220), dp(58)))

        // Tile taps also feed the secret sequence.
        game.onTileTap = { idx -> secretTap(idx) }
        // Round 1 pops "Ready?" and later rounds pop "Level n"; the level chip becomes visible
        // here, and updateChips hides it again.
        game.onRound = { n ->
            setStatus("Watch the tiles…")
            levelChip.text = "Level $n"; levelChip.visibility = View.VISIBLE
            pop(if (n == 1) "Ready?" else "Level $n")
        }
        game.onYourTurn = { setStatus("Your turn") }
        // A progress of 0 leaves the plain "Your turn" status in place.
        game.onProgress = { i, n -> if (i > 0) status.text = "Your turn  ·  $i / $n" }
        // Increments played, then compares against the best of the current mode, so Classic and
        // Fast keep separate records. A score of 0 never counts: with a stored best of 5, a score
        // of 6 is saved and celebrated, while a score of 5 is not.
        game.onGameOver = { score ->
            gamePrefs.edit().putInt("played", played() + 1).apply()
            val newBest = score > 0 && score > best()
            if (newBest) {
                gamePrefs.edit().putInt(bestKey(), score).apply()
                sound.record(); game.celebrate(); pop("New best!")
            }
            setStatus("${if (newBest) "New best score\n" else "Game over\n"}You completed $score ${levels(score)}")
            showIdleControls("Play again")
        }

        updateSoundBtns()
        updateModeBtns(animate = false)
        updateChips()

        // Pulses the logo between scale 1 and 1.03, taking 2.6 s each way.
        breathe(logo, 1.03f, 2_600)
        return r
    }

    private fun chip() = text("", 13f, 0xFF9AA4B8.toInt()).apply {
        typeface = MEDIUM
        background = glass(0x991A2236.toInt(), dpf(14f))
        setPadding(dp(12), dp(6), dp(12), dp(6))
    }

    private fun levels(n: Int) = if (n == 1) "level" else "levels"
    private fun isFast() = gamePrefs.getBoolean("fast", false)
    /**
     * Because best scores are keyed per mode, switching mode changes what best() and the best chip
     * show.
     */
    private fun bestKey() = if (isFast()) "best_fast" else "best"
    private fun best() = gamePrefs.getInt(bestKey(), 0)
    private fun played() = gamePrefs.getInt("played", 0)

    /**
     * Hides the level chip, which only onRound shows, and refreshes the best and games counts from
     * prefs.
     */
    private fun updateChips() {
        levelChip.visibility = View.GONE
        bestChip.text = "Best  ${best()}"
        gamesChip.text = "Games  ${played()}"
    }

    /**
     * Expects the sound button's first child to be its ImageView; only sound effects swap icon,
     * while the music state shows through alpha alone.
     */
    private fun updateSoundBtns() {
        (soundBtn.getChildAt(0) as ImageView).setImageResource(
            if (sound.on) R.drawable.ic_volume else R.drawable.ic_mute)
        soundBtn.alpha = if (sound.on) 1f else 0.55f
        musicBtn.alpha = if (music.on) 1f else 0.4f
        soundBtn.contentDescription = if (sound.on) "Sound effects on" else "Sound effects off"
        musicBtn.contentDescription = if (music.on) "Music on" else "Music off"
    }

    private fun setFast(fast: Boolean) {
        // Picking the mode that is already selected writes nothing and leaves the thumb still.
        if (fast == isFast()) return
        gamePrefs.edit().putBoolean("fast", fast).apply()
        updateModeBtns(animate = true)
        updateChips()
    }

    private fun updateModeBtns(animate: Boolean) {
        // Fast puts the thumb at 116 dp and Classic at 0; without animation it jumps there, as it
        // does at build time.
        val x = if (isFast()) dpf(116f) else 0f
        if (animate) thumb.animate().translationX(x).setDuration(240).setInterpolator(OvershootInterpolator(0.8f)).start()
        else thumb.translationX = x
        classicLabel.setTextColor(if (isFast()) 0xFF9AA4B8.toInt() else 0xFFF2F5FA.toInt())
        fastLabel.setTextColor(if (isFast()) 0xFFF2F5FA.toInt() else 0xFF9AA4B8.toInt())
    }

    /**
     * Fades the play button and mode switch back in over 240 ms and refreshes the chips, which
     * also hides the level chip.
     */
    private fun showIdleControls(label: String) {
        playLabel.text = label
        playBtn.visibility = View.VISIBLE
        modeRow.visibility = View.VISIBLE
        playBtn.alpha = 0f; modeRow.alpha = 0f
        playBtn.animate().alpha(1f).setDuration(240).start()
        modeRow.animate().alpha(1f).setDuration(240).start()
        updateChips()
    }

    /** Endless scale pulse; the animators are kept so they can be paused. */
    private fun breathe(v: View, to: Float, dur: Long) {
        for (prop in listOf("scaleX", "scaleY")) {
            val a = ObjectAnimator.ofFloat(v, prop, 1f, to)
            // REVERSE with INFINITE makes one full pulse take twice dur, so 5.2 s for the logo.
            a.duration = dur; a.repeatMode = ValueAnimator.REVERSE; a.repeatCount = ValueAnimator.INFINITE
            a.interpolator = AccelerateDecelerateInterpolator(); a.start()
            animators += a
        }
    }

    private val animators = ArrayList<Animator>()
    /**
     * Pausing keeps each animator's position, so resume continues the pulse where it stopped;
     * showBrowser, showGame, onPause and onResume drive it.
     */
    private fun animations(run: Boolean) = animators.forEach { if (run) it.resume() else it.pause() }

    /**
     * Starts from invisible each time, so every status change fades in over 240 ms.
     */
    private fun setStatus(t: String) {
        status.text = t
        status.alpha = 0f
        status.animate().alpha(1f).setDuration(240).start()
    }

    private fun pop(t: String) {
        // Cancelling first lets a new popup replace one still animating instead of queuing behind
        // it.
        popup.animate().cancel()
        popup.text = t; popup.alpha = 0f; popup.scaleX = 0.6f; popup.scaleY = 0.6f
        popup.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(240)
            .setInterpolator(OvershootInterpolator()).withEndAction {
                // After the overshoot entry the text holds for 450 ms, then fades out over 300 ms.
                popup.animate().alpha(0f).setStartDelay(450).setDuration(300).start()
            }.start()
    }

    // ── game flow ────────────────────────────────────────────────────────────

    private fun startGame() {
        // Clears the tap history so taps from a finished game cannot join the next entry.
        taps.clear()
        playBtn.visibility = View.INVISIBLE
        modeRow.visibility = View.INVISIBLE
        game.setFast(isFast()); game.start()
    }

    /**
     * Used when back or leaving the app interrupts a running game; it resets the status to the
     * idle text and brings back the Play button.
     */
    private fun stopGame() {
        game.stop()
        setStatus(IDLE_MSG)
        showIdleControls("Play")
    }

    /**
     * Every tile tap, in a game or not, passes through here. Taps at 0, 1 and 2 s stay together,
     * but a tap at 6.5 s comes more than 4 s after the one before, so the history restarts with
     * it; past 12 taps the oldest fall off.
     */
    private fun secretTap(idx: Int) {
        val now = SystemClock.uptimeMillis()
        if (now - lastTap > 4_000) taps.clear()   // a new entry, not the tail of a long one
        lastTap = now
        taps.addLast(idx)
        while (taps.size > 12) taps.removeFirst()

        // A match clears the history so the same taps cannot match again on the next tap.
        if (Secret.matches(this, taps.toList())) {
            taps.clear()
            showBrowser()
        }
    }

    // ── hidden browser ───────────────────────────────────────────────────────

    fun showBrowser() {
        // The browser is created on the first unlock and its root added above the game layer;
        // later unlocks reuse it.
        val b = browser ?: Browser(this).also { browser = it; root.addView(it.root, FrameLayout.LayoutParams(-1, -1)) }

        // Keep the browser out of recents thumbnails and screenshots.
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false)
        else window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Resets lastActivity so the auto-lock period counts from the unlock rather than from
        // older input.
        music.stop(); animations(false); poke()
        gameLayer.visibility = View.GONE
        b.root.visibility = View.VISIBLE
        browserShown = true
        b.onUnlocked()
    }

    fun showGame() {
        // Does nothing while the game is already shown, so onPause can call it every time.
        if (!browserShown) return
        // Iterates over a copy because each dismissal's listener, set in show, removes its handle
        // from sheets.
        for (s in sheets.toList()) runCatching { s.dialog.dismiss() }
        sheets.clear()
        hideKeyboard()
        browser?.onLocked()
        browser?.root?.visibility = View.GONE
        gameLayer.visibility = View.VISIBLE
        browserShown = false
        // Music and logo pulses restart only while resumed, because onPause calls this and must
        // leave them stopped.
        if (resumed) { music.start(); animations(true) }
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    override fun onPause() {
        super.onPause()
        resumed = false
        music.stop()
        animations(false)
        // Leaving the app relocks the browser and ends a running game, unless we launched the activity ourselves.
        if (!internalLaunch) {
            showGame()
            if (game.mode != GameView.Mode.IDLE) stopGame()
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        internalLaunch = false
        // Screenshot protection is lifted only when returning to the game; if the browser stayed
        // up across an internal launch, protection stays on.
        if (!browserShown) { music.start(); animations(true)
            if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(true)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun handleBack() {
        val b = browser
        if (browserShown && b != null) {
            // The browser gets the back press first; when its back returns false, the app relocks
            // to the game.
            if (!b.back()) showGame(); return
        }
        // Back during a game ends it; back on the idle game sends the task to the background
        // instead of finishing the activity.
        if (game.mode != GameView.Mode.IDLE) { stopGame(); return }
        moveTaskToBack(true)
    }

    @Deprecated("Android < 13")
    override fun onBackPressed() { handleBack() }

    /** Starts an activity without relocking on the pause it causes. */
    fun launchInternal(i: Intent, req: Int): Boolean = try {
        internalLaunch = true; startActivityForResult(i, req); true
    } catch (_: Exception) { internalLaunch = false; false }

    @Deprecated("simple Activity API")
    override fun onActivityResult(req: Int, code: Int, data: Intent?) {
        // Only REQ_FILE results are handled; parseResult turns the result code and data into Uris,
        // or null on cancel.
        if (req == REQ_FILE) {
            fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(code, data))
            fileCallback = null
        }
    }

    /** Records user activity for the auto-lock timer. */
    fun poke() { lastActivity = SystemClock.uptimeMillis() }
    /**
     * Every touch or key in the activity window counts as activity, whether the game or the
     * browser is shown.
     */
    override fun dispatchTouchEvent(e: MotionEvent) = run { poke(); super.dispatchTouchEvent(e) }
    override fun dispatchKeyEvent(e: KeyEvent) = run { poke(); super.dispatchKeyEvent(e) }

    /** Shows a sheet, tracked so it is dismissed on lock; input inside it counts as activity. */
    fun show(s: Sheet, onDismiss: (() -> Unit)? = null): Sheet.Handle {
        // A dialog's input does not pass through the activity's dispatch methods, so its window
        // callback is wrapped by delegation, and only the two dispatch calls add poke.
        val h = s.build()
        h.dialog.window?.let { w ->
            val base = w.callback
            w.callback = object : Window.Callback by base {
                override fun dispatchTouchEvent(e: MotionEvent) = run { poke(); base.dispatchTouchEvent(e) }
                override fun dispatchKeyEvent(e: KeyEvent) = run { poke(); base.dispatchKeyEvent(e) }
            }
        }
        // Tracked before it is shown so a lock can dismiss it at any moment; the dismiss listener
        // removes it again and then runs onDismiss.
        sheets += h
        h.dialog.setOnDismissListener { sheets.remove(h); onDismiss?.invoke() }
        h.dialog.show()
        return h
    }

    /**
     * Uses root's window token, so it closes a keyboard opened in the activity window.
     */
    fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(root.windowToken, 0)
    }

    companion object {
        /**
         * Request code for file picks, passed by launchInternal callers and matched in
         * onActivityResult.
         */
        const val REQ_FILE = 7
        private const val IDLE_MSG = "Watch the tiles light up,\nthen tap them in the same order."
    }
}
