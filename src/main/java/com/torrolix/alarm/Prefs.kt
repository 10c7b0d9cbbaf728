package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences

/**
 * 설정 저장(SharedPreferences).
 *  - 개별 알림 토글: "on:<signalId>:<timeframe>"
 *  - 동작 모드 알림별: "mode:<signalId>" → AlarmMode(AlarmMode.name)
 *  - 표시 메시지 알림별: "disp:<signalId>" → AlarmDisplay(AlarmDisplay.id)
 */
internal object Prefs {
    private const val FILE = "inder_prefs"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_LAST = "last_signal"

    /**
     * Every accessor opens the same private file, so all keys share one namespace separated only
     * by their prefixes.
     */
    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 패키지명이 ".dev"로 끝나면 dev 빌드로 본다. */
    fun isDevApp(ctx: Context): Boolean = ctx.packageName.endsWith(".dev")

    /** 기본은 전부 ON. */
    fun isEnabled(ctx: Context, signalId: String, tf: Timeframe): Boolean =
        sp(ctx).getBoolean("on:$signalId:${tf.name}", true)

    /**
     * Keys use the timeframe's enum name, so renaming a Timeframe constant orphans its stored
     * toggle and it reads as ON again.
     */
    fun setEnabled(ctx: Context, signalId: String, tf: Timeframe, on: Boolean) {
        sp(ctx).edit().putBoolean("on:$signalId:${tf.name}", on).apply()
    }

    /** 개별 시그널 마스터 스위치(기본 ON). */
    fun isSignalOn(ctx: Context, signalId: String): Boolean =
        sp(ctx).getBoolean("on:$signalId", true)

    /**
     * This key has no timeframe suffix, so it never collides with the per-timeframe
     * "on:<signalId>:<timeframe>" toggles.
     */
    fun setSignalOn(ctx: Context, signalId: String, on: Boolean) {
        sp(ctx).edit().putBoolean("on:$signalId", on).apply()
    }

    /**
     * 알림 모드: 저장값이 없거나 읽을 수 없으면
     * 카테고리 묶음(cat:) 알림은 진동만(VIBRATE),
     * 그 외는 휴대폰 설정(FOLLOW_PHONE)이 기본.
     */
    fun mode(ctx: Context, signalId: String): AlarmMode {
        // A missing key makes the !! throw, and an unknown name makes valueOf throw; both fall
        // through to the default rather than crashing.
        return runCatching {
            AlarmMode.valueOf(sp(ctx).getString("mode:$signalId", null)!!)
        }.getOrDefault(
            if (signalId.startsWith("cat:"))
                AlarmMode.VIBRATE
            else AlarmMode.FOLLOW_PHONE
        )
    }

    /**
     * Stored as the enum name so mode() can restore it with valueOf; renaming a constant makes old
     * values fall back to the default.
     */
    fun setMode(ctx: Context, signalId: String, mode: AlarmMode) {
        sp(ctx).edit().putString("mode:$signalId", mode.name).apply()
    }

    /** 표시 메시지: 기본 전체 문구(FULL), BANNER로 변경 가능. */
    fun display(ctx: Context, signalId: String): AlarmDisplay {
        val stored = sp(ctx).getString("disp:$signalId", null)
        // Only the exact id "banner" selects BANNER; any other stored string or no value yields
        // FULL.
        return if (stored == "banner") AlarmDisplay.BANNER else AlarmDisplay.FULL
    }

    /**
     * Stored by the display's id, which display() compares against "banner".
     */
    fun setDisplay(ctx: Context, signalId: String, d: AlarmDisplay) {
        sp(ctx).edit().putString("disp:$signalId", d.id).apply()
    }

    /** 이 키에 알람모드/표시메시지를 직접 저장한 적이 있는지. */
    fun hasStyle(ctx: Context, key: String): Boolean =
        sp(ctx).contains("mode:$key") || sp(ctx).contains("disp:$key")

    // ── 상태 알람: 기본 OFF ──
    fun isStateAlarmOn(ctx: Context, id: String): Boolean =
        sp(ctx).getBoolean("stalarm:$id", false)

    fun setStateAlarmOn(ctx: Context, id: String, on: Boolean) {
        sp(ctx).edit().putBoolean("stalarm:$id", on).apply()
    }

    /** 리스트 종목별 티커 ON/OFF(기본 ON). */
    fun isTickerEnabled(ctx: Context, code: String): Boolean =
        sp(ctx).getBoolean("ticker:$code", true)

    fun setTickerEnabled(ctx: Context, code: String, on: Boolean) {
        sp(ctx).edit().putBoolean("ticker:$code", on).apply()
    }

    fun token(ctx: Context): String? =
        sp(ctx).getString(KEY_TOKEN, null)

    /**
     * Writes are asynchronous through apply(), so a read right after a set sees the in-memory
     * value before it reaches disk.
     */
    fun setToken(ctx: Context, token: String) {
        sp(ctx).edit().putString(KEY_TOKEN, token).apply()
    }

    /** 마지막 수신 시그널. */
    fun lastSignal(ctx: Context): String? =
        sp(ctx).getString(KEY_LAST, null)

    fun setLastSignal(ctx: Context, text: String) {
        sp(ctx).edit().putString(KEY_LAST, text).apply()
    }

}
