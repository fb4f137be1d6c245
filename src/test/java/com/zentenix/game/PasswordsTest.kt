package com.zentenix.game

import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordsTest {
    /** What the page's script does when a login form is sent. */
    private fun MainActivity.send(user: String, pass: String) {
        val bridge = shadowOf(web()).getJavascriptInterface("AppLogin")
        bridge.javaClass.getMethod("offer", String::class.java, String::class.java).invoke(bridge, user, pass)
        idle(500)
    }
    private fun offers() = ShadowDialog.getShownDialogs().size

    @Test fun sentLoginsAreOfferedSavedEncryptedAndFilled() {
        val act = launch().get()
        act.unlock()
        act.type("mail.example/login"); act.send("ann", "s3cret")
        assertTrue("Save password for mail.example?" in sheet().texts())
        sheet().click("Save"); idle(500)
        act.type("shop.example/login"); act.send("bob", "hunter2")
        sheet().click("Save"); idle(500)
        assertEquals(listOf(Cred("mail.example", "ann", "s3cret"), Cred("shop.example", "bob", "hunter2")), Passwords.all(act))
        val raw = File(act.filesDir, "pw.dat").readText()
        assertFalse(raw.contains("s3cret") || raw.contains("hunter2") || raw.contains("ann"))

        val n = offers()
        act.send("bob", "hunter2"); act.send("bob", "")
        assertEquals("no offer for a saved login or an empty password", n, offers())
        act.send("bob", "hunter3"); sheet().click("Save"); idle(500)
        assertEquals(listOf(Cred("shop.example", "bob", "hunter3")), Passwords.forHost(act, "shop.example"))

        act.send("cat", "x"); sheet().click("Never for this site"); idle(500)
        val m = offers()
        act.send("dan", "y")
        assertEquals(m, offers())

        act.type("news.example")
        assertFalse(act.views().any { it.isShown && it.contentDescription == "Fill login" })
        act.type("mail.example/login")
        act.click("Fill login")
        assertTrue(shadowOf(act.web()).lastEvaluatedJavascript.endsWith("(\"ann\", \"s3cret\")"))
    }

    @Test fun savedLoginsListCopyEditAndDeleteAfterARestart() {
        val act = launch().get()
        Passwords.put(act, Cred("mail.example", "ann", "s3cret"))
        Passwords.put(act, Cred("shop.example", "bob", "hunter2"))
        val again = launch().get()
        again.unlock()
        fun open(item: String) { again.click("Menu"); sheet().click("Passwords"); idle(500); sheet().click(item); idle(500) }
        open("shop.example · bob"); sheet().click("Copy password"); idle(500)
        val clip = again.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hunter2", clip.primaryClip!!.getItemAt(0).text)

        open("mail.example · ann"); sheet().click("Edit"); idle(500)
        all(sheet()).filterIsInstance<EditText>()[0].setText("anna")
        sheet().click("Save"); idle(500)
        open("shop.example · bob"); sheet().click("Delete"); idle(500)
        assertEquals(listOf(Cred("mail.example", "anna", "s3cret")), Passwords.all(again))
    }

    @Test fun aStoreThatCannotBeReadIsNotWrittenOver() {
        val act = launch().get()
        Passwords.put(act, Cred("mail.example", "ann", "s3cret"))
        val f = File(act.filesDir, "pw.dat").apply { writeText(readText().drop(1)) }
        val kept = f.readText()
        act.unlock()
        act.type("shop.example/login"); act.send("bob", "hunter2")
        sheet().click("Save"); idle(500)
        assertEquals(kept, f.readText())
        assertEquals("The saved passwords can't be read, so nothing was changed", ShadowToast.getTextOfLatestToast())
    }
}
