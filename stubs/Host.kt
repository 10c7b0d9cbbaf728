/*
 * Test base: does what the device does before an activity starts, against the stand-ins.
 *
 * Usage (a Robolectric test in src/test/java/com/torrolix/alarm): call `Host.up()` first (starts
 * the stand-ins once per JVM, resets their state and stubs/feeds.json, points ServerConfig at them,
 * initializes Firebase as FirebaseInitProvider would and grants POST_NOTIFICATIONS, or the
 * permissions you pass); `Host.skipIntro()` if the first-run notice and tutorial should not show;
 * `val a = Host.main()` (or `Host.launch(Cls::class.java, intent)`) for a created, started, resumed
 * activity. DataApi, PriceFetcher and the chat run on other threads: after a click call
 * `Host.settle(ms)` (runs the main looper while real and looper time pass) or
 * `Host.waitFor { condition }`; an exception thrown on another thread fails the test there.
 * `Host.windows()` gives the shown windows' root views (activities first, dialogs last),
 * `Host.texts()` their visible texts, `Host.view("text")` a shown TextView/Button with that text
 * (topmost window first) and `Host.click("text")` clicks it. Change the world through StandIns: `StandIns.price("bybit",
 * "BTC", 70000.0, open = 68000.0)`, `Market.usdtKrw = 1500.0`, `StandIns.feed("/pub/movers",
 * "{...}")`, `Chat.post(device, nick, text)` / `Chat.notice(text)`; read what the server holds
 * through `Data.alerts["portfolio"]`, `Data.kimchiCoins`, `Data.devs[Device.id]` (nick, stars,
 * holds, lite, cash, pos), `Data.devices`, `Chat.messages/reports/banned`, or as a client with
 * `StandIns.call("GET", "/d/mock/state", device = Device.id)`.
 */
package com.torrolix.alarm.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.torrolix.alarm.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** an exception thrown on another thread, rethrown by settle (on a phone it would end the app) */
    @Volatile private var crash: Throwable? = null

    fun up(vararg perms: String = arrayOf(Manifest.permission.POST_NOTIFICATIONS)): Application {
        // requests for any other host (Firebase's own calls to Google) go to a closed local port, so none leaves this machine
        for (k in listOf("http", "https")) { System.setProperty("$k.proxyHost", "127.0.0.1"); System.setProperty("$k.proxyPort", "9") }
        StandIns.start().reset()
        crash = null; Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        // Robolectric binds services to nothing: give Firebase's session service its own binder, as the phone does
        val sessions = ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService")
        @Suppress("UNCHECKED_CAST") val svc = Robolectric.buildService(Class.forName(sessions.className) as Class<Service>).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(sessions, svc.onBind(Intent().setComponent(sessions)))
        FirebaseApp.clearInstancesForTest(); FirebaseApp.initializeApp(app)
        shadowOf(app).grantPermissions(*perms)
        return app
    }

    fun skipIntro(ctx: Context = app) {
        ctx.getSharedPreferences("inder_legal", Context.MODE_PRIVATE).edit().putInt("notice", 99).commit()
        ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE).edit().putInt("tutorial_done", 99).commit()
    }

    fun main(): MainActivity = launch(MainActivity::class.java)

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { settle() }

    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10)
            crash?.let { crash = null; throw AssertionError("uncaught on another thread", it) }
        } while (System.currentTimeMillis() < end)
    }

    fun waitFor(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { if (System.currentTimeMillis() > end) return false; settle(20) }
        return true
    }

    /** root views of the shown windows, bottom first (activities, then dialogs) */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        .sortedBy { (it.layoutParams as? WindowManager.LayoutParams)?.type ?: 0 }

    fun texts(root: View? = null): List<String> = (root?.let { listOf(it) } ?: windows()).flatMap { walk(it) }
        .mapNotNull { (it as? TextView)?.text?.toString()?.takeIf { t -> t.isNotBlank() } }

    fun view(text: String): TextView? = windows().reversed().flatMap { walk(it) }
        .firstOrNull { (it as? TextView)?.text?.toString() == text } as TextView?

    fun click(text: String) { (view(text) ?: error("no shown view with text: $text")).performClick(); settle() }

    private fun walk(v: View): List<View> = if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
}
