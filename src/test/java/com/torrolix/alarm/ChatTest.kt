package com.torrolix.alarm

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.torrolix.alarm.stubs.Chat
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** 채팅 탭: 기록, 규칙 동의 뒤 글쓰기, 웹소켓으로 온 글, 신고·안 보기, 운영자 삭제, 속보 줄·미니바, 뒤로 키. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Set at the start of the test; every view helper below reads from it, so it must be assigned
     * before any of them is called.
     */
    private lateinit var a: MainActivity

    /**
     * Searches only the activity's own window; dialogs are reached through ShadowDialog or
     * Host.windows instead.
     */
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private val list get() = v<RecyclerView>(R.id.chatList)
    /**
     * Counts the adapter's items, including rows that are not laid out.
     */
    private fun count() = list.adapter!!.itemCount
    /**
     * Reads every row's text through bubble, so each position must fit into the 4000-pixel layout
     * that bubble forces.
     */
    private fun texts() = (0 until count()).map { bubble(it).text.toString() }
    private fun bubble(i: Int): TextView {
        // Robolectric runs no real layout pass, so the list is measured and laid out by hand to
        // make view holders exist; without this, findViewHolderForAdapterPosition gives null and
        // the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById(R.id.tvText)
    }
    private fun pick(item: String) {
        // Reads the list of whichever AlertDialog was shown last, that is, the menu or picker just
        // opened.
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Matches the item by its label; first throws if no item carries that text.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == item }
        lv.performItemClick(null, i, i.toLong()); Host.settle()
    }
    /**
     * A long press on a message opens its action list, and the named action is then chosen from
     * it.
     */
    private fun menu(i: Int, item: String) { bubble(i).performLongClick(); Host.settle(); pick(item) }

    @Test fun historyPostPushModerationStripAndBack() {
        Host.up(); Host.skipIntro()
        a = Host.main()
        v<View>(R.id.btnOpenChat).performClick()
        // 기록 · 공지 · 미니바 · 속보 줄
        assertTrue(Host.waitFor { count() == 2 })
        // The two seeded messages appear oldest first: the one posted 900 seconds ago before the
        // one posted 300 seconds ago.
        assertEquals(listOf("비트 97k 지지 확인했어요", "김프 2% 넘었네요"), texts())
        assertEquals(Chat.notice, v<TextView>(R.id.tvNotice).text.toString())
        // The mini bar fills from a separate feed, so the test waits until all four tiles exist.
        assertTrue(Host.waitFor { v<LinearLayout>(R.id.chatMini).childCount == 4 })
        assertEquals("나스닥 · 마감\n19,850.40\n▲0.82%", (v<LinearLayout>(R.id.chatMini).getChildAt(0) as TextView).text.toString())
        assertEquals("비트코인\n\$97,000\n▲1.57%", (v<LinearLayout>(R.id.chatMini).getChildAt(3) as TextView).text.toString())
        assertTrue(Host.waitFor { v<LinearLayout>(R.id.chatBrkRows).childCount == 1 })
        val strip = { v<LinearLayout>(R.id.chatBrkRows).getChildAt(0) }
        assertEquals("🪙 비트코인 현물 ETF 하루 순유입 2.4억 달러", strip().findViewById<TextView>(R.id.tvTitle).text.toString())
        // A breaking row starts collapsed, with its extra part hidden until the row is tapped.
        assertEquals(View.GONE, strip().findViewById<View>(R.id.brkMore).visibility)

        // 글쓰기: 첫 글은 규칙 동의 창, 동의하면 서버에 올라가고 목록에 붙는다
        v<EditText>(R.id.etChat).setText("안녕하세요")
        v<View>(R.id.btnSend).performClick(); Host.settle()
        // The first send only opens the rules dialog; the server still holds just the two seeded
        // messages.
        assertTrue(Host.view("토론장 이용 규칙") != null && Chat.messages.size == 2)
        Host.click("동의하고 글쓰기")
        assertTrue(Host.waitFor { count() == 3 })
        assertEquals("안녕하세요", Chat.messages.last().getString("text"))
        // The posted body carries the device id that ChatPrefs keeps for this app.
        assertEquals(ChatPrefs.deviceId(a), Chat.messages.last().getString("device"))
        assertEquals("", v<EditText>(R.id.etChat).text.toString())

        // 웹소켓으로 밀려온 글
        Chat.post("dev-shrimp-00e5f6", "새우", "속보 봤어요?")
        assertTrue(Host.waitFor { count() == 4 })
        assertEquals("속보 봤어요?", texts()[3])

        // 신고 · 이 사람 글 안 보기
        menu(0, "신고하기")
        assertTrue(Host.waitFor { Chat.reports.size == 1 })
        // The first seeded message received id 1 from Chat's counter, and the report names that
        // id.
        assertEquals(1L, Chat.reports[0].getLong("message_id"))
        // Row 1 is the message whose device ends in 00c3d4, the six-character key the block list
        // stores; that row disappears at once, without waiting.
        menu(1, "이 사람 글 안 보기")
        assertEquals(listOf("비트 97k 지지 확인했어요", "안녕하세요", "속보 봤어요?"), texts())
        assertTrue("00c3d4" in ChatPrefs.blocked(a))

        // 운영자: 설정에서 코드 저장 → 운영자 표시, 글 삭제가 서버와 모두의 목록에서 사라진다
        v<View>(R.id.btnChatSettings).performClick(); Host.settle()
        findHint("운영자 코드 (운영자만)").setText(StandIns.ADMIN)
        Host.click("저장")
        // The admin label appears only after a reload in which the server, now given the saved
        // code, answers admin as true.
        assertTrue(Host.waitFor { v<TextView>(R.id.tvOnline).text == "운영자" })
        // After the block, row 2 is the pushed message, which is the one deleted here.
        menu(2, "삭제 (운영자)")
        assertTrue(Host.waitFor { count() == 2 })
        assertTrue(Chat.messages.none { it.getString("text") == "속보 봤어요?" })

        // 탭을 떠났다 곧장 돌아와도 열린 소켓은 하나 (옛 소켓의 늦은 닫힘이 새 소켓을 버리지 않는다)
        v<View>(R.id.nav_alarm).performClick(); v<View>(R.id.btnOpenChat).performClick()
        Host.settle(4000)
        assertEquals(1, Chat.sockets.size)

        // 뒤로 키: 펼친 속보는 접고, 그다음엔 화면을 닫는다
        strip().performClick()
        assertEquals(View.VISIBLE, strip().findViewById<View>(R.id.brkMore).visibility)
        // The first back press only collapses the expanded breaking row, so the activity must stay
        // open.
        a.onBackPressedDispatcher.onBackPressed(); Host.settle()
        assertTrue(Host.waitFor { strip().findViewById<View>(R.id.brkMore).visibility == View.GONE })
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed(); Host.settle()
        assertTrue(a.isFinishing)
    }

    /**
     * Walks views depth first and returns the first EditText whose hint matches.
     */
    private fun findHint(hint: String): EditText {
        fun f(x: View): EditText? = (x as? EditText)?.takeIf { it.hint?.toString() == hint }
            ?: (x as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { f(g.getChildAt(it)) } }
        // Tries windows from newest to oldest so the settings dialog is found before the activity;
        // firstNotNullOf throws if no window has such a field.
        return Host.windows().reversed().firstNotNullOf { f(it) }
    }
}
