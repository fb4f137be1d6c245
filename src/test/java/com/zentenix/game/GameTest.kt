package com.zentenix.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val idleMsg = "Watch the tiles light up,\nthen tap them in the same order."

    private fun MainActivity.showsAll(vararg t: String) = texts().let { shown -> t.forEach { assertTrue(it, it in shown) } }

    @Test fun startShowsTheGameScreen() {
        val act = launch().get()
        act.showsAll(idleMsg, "Best  0", "Games  0", "Classic", "Fast", "Play")
        assertTrue(act.game().isShown && act.game().width > 0)
        val described = act.views().filter { it.isShown }.mapNotNull { it.contentDescription?.toString() }
        assertTrue(described.containsAll(listOf("Tile Memory", "Music on", "Sound effects on")))
    }

    @Test fun classicRoundsGrowAndAWrongTapEndsTheGame() {
        val act = launch().get()
        val seq = act.playRounds(2)
        assertEquals(3, seq.size)
        act.showsAll("Level 3", "Your turn")
        act.game().tap(seq[0]); idle(50)
        act.showsAll("Your turn  ·  1 / 3")
        act.game().tap((seq[1] + 1) % 16); idle(1_000)
        assertEquals(GameView.Mode.IDLE, act.game().mode)
        act.showsAll("New best score\nYou completed 2 levels", "Best  2", "Games  1", "Play again")

        // A lower score keeps the best; the count goes on, and both survive a restart.
        val next = act.playRounds(0)
        act.game().tap((next[0] + 1) % 16); idle(1_000)
        act.showsAll("Game over\nYou completed 0 levels", "Best  2", "Games  2")
        launch().get().showsAll("Best  2", "Games  2")
    }

    @Test fun fastPlaysFasterAndKeepsItsOwnBest() {
        val act = launch().get()
        act.click("Play"); idle(1_200)
        assertFalse("Classic still shows the sequence at 1.2 s", "Your turn" in act.texts())
        act.onBackPressed()
        act.click("Fast")
        act.click("Play"); idle(1_200)
        assertTrue("Fast hands over by 1.2 s", "Your turn" in act.texts())
        act.onBackPressed()

        val seq = act.playRounds(1)
        act.game().tap((seq[0] + 1) % 16); idle(1_000)
        act.showsAll("New best score\nYou completed 1 level", "Best  1")
        act.click("Classic")
        act.showsAll("Best  0")
        act.click("Fast")
        act.showsAll("Best  1")
    }

    @Test fun musicAndSoundToggleAndAreRemembered() {
        val ctl = launch()
        val act = ctl.get()
        act.click("Music"); act.click("Sound effects")
        val described = { a: MainActivity -> a.views().mapNotNull { it.contentDescription?.toString() } }
        assertTrue(described(act).containsAll(listOf("Music off", "Sound effects off")))
        val ear = Ear(act)
        act.game().tap(5); idle(50)
        assertTrue("no tone with sound off", ear.tones().isEmpty())
        ctl.pause().stop().destroy()
        assertTrue(described(launch().get()).containsAll(listOf("Music off", "Sound effects off")))
    }

    @Test fun backEndsAGameThenSendsTheAppAway() {
        val act = launch().get()
        act.click("Play"); idle(300)
        act.onBackPressed(); idle(300)
        assertEquals(GameView.Mode.IDLE, act.game().mode)
        act.showsAll(idleMsg, "Play")
        assertFalse(shadowOf(act).isTaskMovedToBack)
        act.onBackPressed()
        assertTrue(shadowOf(act).isTaskMovedToBack)
        assertFalse(act.isFinishing)
    }
}
