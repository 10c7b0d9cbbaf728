/*
 * Caches one device id per process and posts it, with a push token and device details, to
 * DataApi.registerDevice; register calls init first, so the id loads even without a token.
 */
package com.torrolix.alarm

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONObject

object Device {
    @Volatile var id: String = ""

    fun init(ctx: Context): String {
        // Reads ChatPrefs only while id is empty, so later calls return the cached value.
        if (id.isEmpty()) id = ChatPrefs.deviceId(ctx.applicationContext)
        return id
    }

    fun register(ctx: Context, token: String?) {
        val did = init(ctx)
        if (token.isNullOrBlank()) return
        // A failed package lookup or a null versionName sends "?" as the app version.
        val ver = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val body = JSONObject()
            .put("device", did)
            .put("token", token)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("app", ver)
            .put("channel", if (Prefs.isDevApp(ctx)) "dev" else "")
            .put("pkg", ctx.packageName)
        DataApi.registerDevice(body) { res, err ->
            if (err != null) Log.w("InderDevice", "register fail: $err")
            else Log.d("InderDevice", "registered: $res")
        }
    }
}
