package com.zentenix.game

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun MainActivity.settings(item: String) { click("Menu"); sheet().click("Settings"); idle(500); sheet().click(item); idle(500) }

    @Test fun settingsChangeAreKeptAndTakeEffect() {
        val act = launch().get()
        act.store.neverSave = setOf("a.example", "b.example")
        act.unlock()
        act.settings("Search engine: google"); sheet().click("bing"); idle(500)
        sheet().click("History: on"); idle(500)
        sheet().click("Auto-lock: 30 s"); idle(500); sheet().click("1 min"); idle(500)
        sheet().click("Never save passwords: 2 sites"); idle(500)
        all(sheet()).first { it.contentDescription == "Remove" }.performClick(); idle(500)

        val again = launch().get()
        again.unlock(); again.settings("Search engine: bing")
        assertEquals(listOf("Search engine", "google", "duckduckgo", "bing"), sheet().texts())
        again.settings("Never save passwords: 1 sites")
        assertEquals(setOf("b.example"), again.store.neverSave)
        again.type("tile memory")
        assertEquals("https://www.bing.com/search?q=tile+memory", again.web().url)
        assertTrue("history is off", again.store.history.isEmpty())
        idle(50_000)
        assertTrue(again.browserShown)
        idle(12_000)
        assertFalse("relocked after a minute", again.browserShown)
    }

    @Test fun wipeOnLockClosesTabsAndClearsSiteData() {
        val act = launch().get()
        act.unlock(); act.type("one.example")
        act.click("Lock"); act.unlock()
        assertEquals("kept with wipe off", "https://one.example", act.web().url)
        act.settings("Wipe on lock: off")
        CookieManager.getInstance().setCookie("https://one.example", "a=1")
        val old = act.web()
        act.click("Lock")
        assertTrue(shadowOf(old).wasClearCacheCalled())
        assertEquals(emptyList<String>(), act.store.openTabs)
        assertFalse(CookieManager.getInstance().hasCookies())
        act.unlock()
        assertEquals("https://www.google.com/", act.web().url)
    }

    @Test fun secretSequenceChangesAndTooShortIsRefused() {
        val act = launch().get()
        act.unlock()
        fun enter(vararg tiles: Int) {
            act.settings("Change secret sequence")
            sheet().click("9"); sheet().click("Start over")
            tiles.forEach { sheet().click("${it + 1}") }
            sheet().click("Save"); idle(500)
        }
        enter(5, 6, 9)
        assertEquals("Use 4 to 12 taps", ShadowToast.getTextOfLatestToast())
        act.click("Lock"); act.unlock()
        assertTrue("the old sequence still works", act.browserShown)

        enter(5, 6, 10, 9, 5)
        act.click("Lock"); act.unlock()
        assertFalse(act.browserShown)
        act.taps(5, 6, 10, 9, 5)
        assertTrue(act.browserShown)
    }
}
