package com.zentenix.game

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.LicenseServer

/** The licence, against the stand-in licence server. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private fun MainActivity.licence() { click("Menu"); sheet().click("Licence"); idle(500) }
    private fun MainActivity.blocked() = "Your trial has ended" in texts()
    private fun enter(code: String) {
        all(sheet()).filterIsInstance<EditText>().single().setText(code)
        sheet().click(if ("Redeem" in sheet().texts()) "Redeem" else "Add"); idle(500)
    }
    private fun expireTrial(c: Context) {
        val p = c.getSharedPreferences("lic", Context.MODE_PRIVATE)
        p.edit().putLong("trial", p.getLong("seen", 0) - 4 * 86400L).apply()
    }

    @Test fun inTheTrialTheBrowserWorksAndTheSheetShowsItsStateAndBuys() {
        val ctl = launch()
        val act = ctl.get()
        act.unlock()
        assertFalse(act.blocked())
        act.licence()
        val id = License.pretty(License.appId(act))
        assertTrue(id.matches(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")))
        val text = sheet().texts()[1]
        assertTrue(text, text.startsWith("Trial until ") && "Phone ID: $id" in text && "Price: €14.99" in text)
        sheet().click("Copy phone ID"); idle(500)
        val clip = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(id, clip.primaryClip!!.getItemAt(0).text)

        act.licence(); sheet().click("Buy · €14.99"); idle(500)
        assertEquals(License.buyUrl(act, "monthly", false), shadowOf(act).nextStartedActivityForResult.intent.dataString)
        act.licence(); sheet().click("Gifts"); idle(500); sheet().click("Buy as a gift"); idle(500)
        assertTrue(shadowOf(act).nextStartedActivityForResult.intent.dataString!!.endsWith("&gift=1"))
        ctl.pause().resume()
        assertTrue("buying does not relock", act.browserShown)
    }

    @Test fun anExpiredTrialBlocksAndRefusedCodesKeepItBlocked() {
        val act = launch().get()
        expireTrial(act)
        act.unlock()
        assertTrue(act.blocked())
        assertTrue("nothing loads behind the wall", act.views().none { it is android.webkit.WebView })

        act.click("Licence"); sheet().click("Redeem a code"); idle(500)
        enter("")
        assertEquals("Enter a code", ShadowToast.getTextOfLatestToast())
        act.click("Licence"); sheet().click("Redeem a code"); idle(500)
        enter("GIFT 1234")
        waitFor("the server's refusal") { ShadowToast.getTextOfLatestToast() == "This code is not valid." }
        act.click("Licence"); sheet().click("Redeem a code"); idle(500)
        enter("eyJhIjoiWCJ9.c2ln")
        assertEquals("This code is not valid for this phone.", ShadowToast.getTextOfLatestToast())
        act.onBackPressed(); act.unlock()
        assertTrue(act.blocked())
    }

    @Test fun giftCodesAreListedNewestFirstCopiedAndTheirCancellationRefused() {
        val act = launch().get()
        act.unlock()
        for (code in listOf("GIFT-ONE", "GIFT-TWO")) {
            act.licence(); sheet().click("Gifts"); idle(500); sheet().click("Add a gift code"); idle(500)
            enter(code)
        }
        assertEquals(listOf("GIFT-TWO", "GIFT-ONE"), sheet().texts().filter { it.startsWith("GIFT") })
        all(sheet()).filter { it.contentDescription == "Copy" }[1].performClick()
        val clip = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("GIFT-ONE", clip.primaryClip!!.getItemAt(0).text)
        all(sheet()).first { it.contentDescription == "Cancel gift" }.performClick()
        waitFor("the server's refusal") { ShadowToast.getTextOfLatestToast() == "Nothing to cancel: no pass is sold here." }
    }

    @Test fun aNewerVersionOnTheServerIsAnnouncedOnce() {
        val act = launch().get()
        act.unlock()
        Thread.sleep(300); idle(100)
        assertFalse("no notice without a newer version", ShadowDialog.getShownDialogs().any { it.isShowing })
        val newer = LicenseServer(0, 2, "1.1")
        try {
            val again = launch().get()
            System.setProperty("license.server", newer.url)
            again.unlock()
            waitFor("the update notice") { ShadowDialog.getLatestDialog()?.isShowing == true && "Version 1.1 is out" in sheet().texts() }
        } finally { newer.stop() }
    }
}
