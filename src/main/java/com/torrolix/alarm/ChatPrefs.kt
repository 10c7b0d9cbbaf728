/*
 * Keeps install-local chat settings in one private SharedPreferences file. ChartView also reads
 * and writes its chart keys through sp. Missing strings read back as "" and a missing blocked set
 * as empty. Every write uses apply(), which commits asynchronously.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Install-local chat settings: random device id, nickname, admin code,
 *  and a locally-blocked set. */
object ChatPrefs {
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("inder_chat", Context.MODE_PRIVATE)

    /** Stable random device id, generated once and persisted. */
    fun deviceId(ctx: Context): String {
        // The first call creates and stores a UUID, and later calls return the stored one.
        sp(ctx).getString("device", null)?.let { return it }
        val stored = UUID.randomUUID().toString()
        sp(ctx).edit().putString("device", stored).apply()
        return stored
    }
    fun nick(ctx: Context): String = sp(ctx).getString("nick", null) ?: ""
    fun setNick(ctx: Context, n: String) = sp(ctx).edit().putString("nick", n).apply()
    fun adminCode(ctx: Context): String = sp(ctx).getString("admin", null) ?: ""
    fun setAdminCode(ctx: Context, c: String) = sp(ctx).edit().putString("admin", c).apply()
    fun blocked(ctx: Context): Set<String> = sp(ctx).getStringSet("blocked", emptySet()) ?: emptySet()
    /**
     * Builds a new set from the current one plus key rather than editing the returned set;
     * blocking a key twice leaves it unchanged.
     */
    fun block(ctx: Context, key: String) = sp(ctx).edit().putStringSet("blocked", blocked(ctx) + key).apply()
    /**
     * Removing the key makes blocked() fall back to an empty set.
     */
    fun unblockAll(ctx: Context) = sp(ctx).edit().remove("blocked").apply()
}
