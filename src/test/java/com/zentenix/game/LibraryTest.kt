package com.zentenix.game

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Bookmarks with folders, and history. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private fun MainActivity.menu(item: String) { click("Menu"); sheet().click(item); idle(500) }
    private fun newFolder(name: String) {
        sheet().click("New folder"); idle(500)
        all(sheet()).filterIsInstance<EditText>().single().setText(name)
        sheet().click("Add"); idle(500)
    }

    @Test fun bookmarksGoIntoFoldersOpenAndDelete() {
        val act = launch().get()
        act.unlock()
        act.type("one.example"); act.click("Bookmark")
        sheet().click("Favourites"); idle(500)
        assertTrue(act.views().any { it.isShown && it.contentDescription == "Bookmarked" })
        act.type("two.example"); act.click("Bookmark")
        newFolder(" ")
        assertEquals("Enter a folder name", ShadowToast.getTextOfLatestToast())
        act.click("Bookmark"); newFolder("Work")
        act.type("three.example"); act.click("Bookmark")
        assertEquals("the last folder first", listOf("Work", "Favourites", "New folder"), sheet().texts().drop(1))

        val again = launch().get()
        again.unlock(); again.menu("Bookmarks")
        val shown = sheet().texts()
        assertEquals(listOf("Favourites", "https://one.example", "Work", "https://two.example"), shown.drop(1).filter { it != "Delete" })
        sheet().click("https://two.example"); idle(500)
        assertEquals("https://two.example", shadowOf(again.web()).lastLoadedUrl)
        again.menu("Bookmarks")
        all(sheet()).first { it.contentDescription == "Delete" }.performClick(); idle(500)
        assertEquals(listOf(Bookmark("https://two.example", "https://two.example", "Work")), again.store.bookmarks)
        assertEquals(listOf("Work", "https://two.example"), sheet().texts().drop(1).filter { it != "Delete" })
    }

    @Test fun historyListsVisitsNewestFirstOpensAndClears() {
        val act = launch().get()
        act.unlock()
        act.type("one.example"); act.type("two.example")
        val again = launch().get()
        again.unlock(); again.menu("History")
        assertEquals(listOf("History", "https://two.example", "https://one.example", "Clear history"), sheet().texts())
        sheet().click("https://one.example"); idle(500)
        assertEquals("https://one.example", shadowOf(again.web()).lastLoadedUrl)
        again.menu("History"); sheet().click("Clear history"); idle(500)
        assertTrue(again.store.history.isEmpty())

        again.store.historyOn = false
        again.type("three.example")
        assertTrue("no trace with history off", again.store.history.isEmpty())
    }
}
