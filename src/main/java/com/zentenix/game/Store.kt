/*
 * Persists browser state in the private "browser" SharedPreferences. Lists are stored as JSON
 * array strings and scalars as plain preference values. Every list getter reparses the stored
 * string, and every setter replaces the whole list. Callers therefore change a list by reading it,
 * modifying it and assigning it back. Writes go through apply.
 */
package com.zentenix.game

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Browser persistence: bookmarks with folders, history, tabs, settings. */
class Store(c: Context) {
    private val p = c.getSharedPreferences("browser", Context.MODE_PRIVATE)

    private fun arr(k: String): List<JSONObject> {
        // A missing or unparseable string yields an empty list. An element that is not an object
        // still throws in getJSONObject.
        val a = try { JSONArray(p.getString(k, "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until a.length()).map { a.getJSONObject(it) }
    }
    private fun putArr(k: String, l: List<JSONObject>) {
        val a = JSONArray(); l.forEach { a.put(it) }
        p.edit().putString(k, a.toString()).apply()
    }

    /**
     * A missing title or url reads as an empty string, and a missing folder reads as "Favourites".
     */
    var bookmarks: List<Bookmark>
        get() = arr("bm").map { Bookmark(it.optString("t"), it.optString("u"), it.optString("f", "Favourites")) }
        set(v) = putArr("bm", v.map { JSONObject().put("t", it.title).put("u", it.url).put("f", it.folder) })

    var history: List<Visit>
        get() = arr("hist").map { Visit(it.optString("t"), it.optString("u"), it.optLong("w")) }
        set(v) = putArr("hist", v.map { JSONObject().put("t", it.title).put("u", it.url).put("w", it.time) })

    /**
     * Entries whose url is empty or missing are dropped on read.
     */
    var openTabs: List<String>
        get() = arr("tabs").map { it.optString("u") }.filter { it.isNotEmpty() }
        set(v) = putArr("tabs", v.map { JSONObject().put("u", it) })

    var historyOn: Boolean
        get() = p.getBoolean("histOn", true)
        set(v) = p.edit().putBoolean("histOn", v).apply()

    var wipeOnLock: Boolean
        get() = p.getBoolean("wipe", false)
        set(v) = p.edit().putBoolean("wipe", v).apply()

    var autoLockSec: Int
        get() = p.getInt("autolock", 30)
        set(v) = p.edit().putInt("autolock", v).apply()

    var engine: String
        get() = p.getString("engine", "google") ?: "google"
        set(v) = p.edit().putString("engine", v).apply()

    var lastFolder: String
        get() = p.getString("folder", "Favourites") ?: "Favourites"
        set(v) = p.edit().putString("folder", v).apply()

    /**
     * Both directions copy into a fresh HashSet, so the set held by SharedPreferences is never
     * modified directly.
     */
    var neverSave: Set<String>
        get() = HashSet(p.getStringSet("never", emptySet()) ?: emptySet())
        set(v) = p.edit().putStringSet("never", HashSet(v)).apply()
}

data class Bookmark(val title: String, val url: String, val folder: String)
data class Visit(val title: String, val url: String, val time: Long)
