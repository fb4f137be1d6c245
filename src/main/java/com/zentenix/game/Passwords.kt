/*
 * Keeps host, user and password triples as a JSON array that passes through Vault encryption and
 * is stored in a file in app storage. Reads go through all. Writes load the list strictly, change
 * it and save the whole list again through a temp file that is renamed over the old one. Strict
 * loading makes put and remove throw on an unreadable file instead of writing over it with a list
 * built from nothing.
 */
package com.zentenix.game

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Password store in the app's files directory, encrypted through Vault.
object Passwords {
    private fun file(c: Context) = File(c.filesDir, "pw.dat")

    /** A file that can't be read reads as empty, or throws when [strict], so that nothing writes over it. */
    fun all(c: Context, strict: Boolean = false): MutableList<Cred> {
        val f = file(c)
        if (!f.exists()) return mutableListOf()
        return try {
            val arr = JSONArray(Vault.decrypt(f.readText()))
            MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                Cred(o.getString("h"), o.getString("u"), o.getString("p"))
            }
        } catch (e: Exception) { if (strict) throw e else mutableListOf() }
    }

    private fun saveAll(c: Context, list: List<Cred>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("h", it.host).put("u", it.user).put("p", it.pass))
        }
        val tmp = File(c.filesDir, "pw.tmp")
        // The new content goes to a separate name first, so a failed write leaves the previous
        // file in place.
        tmp.writeText(Vault.encrypt(arr.toString()))
        tmp.renameTo(file(c))
    }

    fun forHost(c: Context, host: String) = all(c).filter { it.host == host }

    fun put(c: Context, cred: Cred) {
        // Keeps one entry per host and user: any existing match is dropped and the new credential
        // is appended at the end.
        val list = all(c, strict = true).apply { removeAll { it.host == cred.host && it.user == cred.user } }
        list.add(cred)
        saveAll(c, list)
    }

    fun remove(c: Context, cred: Cred) {
        // Drops only entries equal in all three fields, since data class equality compares host,
        // user and pass.
        val list = all(c, strict = true).apply { removeAll { it == cred } }
        saveAll(c, list)
    }
}

data class Cred(val host: String, val user: String, val pass: String)
