/*
 * Keeps the holdings list as one JSON array string in private SharedPreferences; upsert and remove
 * read the whole list with all, change it, then rewrite it with save.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/** 보유 종목 목록을 JSON으로 SharedPreferences에 저장·조회. */
object HoldingStore {
    private const val KEY = "portfolio"
    private fun sp(ctx: Context) = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /**
     * Missing, malformed or unreadable stored JSON yields an empty list instead of an exception.
     */
    fun all(ctx: Context): List<Holding> = runCatching {
        val a = JSONArray(sp(ctx).getString(KEY, "[]"))
        (0 until a.length()).map { Holding.from(a.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun save(ctx: Context, list: List<Holding>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        sp(ctx).edit().putString(KEY, a.toString()).apply()
    }

    fun upsert(ctx: Context, h: Holding) = save(ctx, all(ctx).filter { it.id != h.id } + h)
    fun remove(ctx: Context, id: String) = save(ctx, all(ctx).filter { it.id != id })
}
