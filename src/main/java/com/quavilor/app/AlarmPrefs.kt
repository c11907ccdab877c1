/*
 * Keeps alarm settings and rung event ids in the private "alarm" preferences file. set writes the
 * token and the on flag together, clear removes only the token, and markRang appends to the
 * comma-joined list that rang searches.
 */
package com.quavilor.app

import android.content.Context

object AlarmPrefs {
    private fun sp(c: Context) = c.getSharedPreferences("alarm", Context.MODE_PRIVATE)

    fun token(c: Context): String = sp(c).getString("token", "") ?: ""
    fun on(c: Context): Boolean = sp(c).getBoolean("on", true)

    fun set(c: Context, token: String, on: Boolean) =
        sp(c).edit().putString("token", token).putBoolean("on", on).apply()

    fun clear(c: Context) = sp(c).edit().remove("token").apply()

    /** 이벤트 id별로 이미 울린 것인지 확인한다. */
    fun rang(c: Context, id: String): Boolean =
        (sp(c).getString("rang", "") ?: "").split(',').contains(id)

    /** 울린 이벤트 id를 기록한다 (기존 기록은 최근 50개만 유지). */
    fun markRang(c: Context, id: String) {
        val cur = sp(c).getString("rang", "") ?: ""
        // Keeps the 50 newest earlier ids plus the new one, so up to 51 are stored.
        val ids = cur.split(',').filter { it.isNotEmpty() }.takeLast(50) + id
        sp(c).edit().putString("rang", ids.joinToString(",")).apply()
    }
}
