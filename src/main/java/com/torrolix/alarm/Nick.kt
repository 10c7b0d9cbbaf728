/*
 * Keeps the user's nickname in step between the server and the ChatPrefs cache, and shows dialogs
 * to set the nickname or to claim it on another device with a recovery code. Every successful
 * server reply, whether from refresh, the save button or the recovery dialog, goes through save,
 * which writes the reply's nick into ChatPrefs. Both dialogs attach their positive-button handler
 * after show(), so the dialog stays open on empty input or on a server error.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

/**
 * 닉네임 — 서버(/me/nick)가 원본, 기기에는 ChatPrefs 의 nick 으로 캐시(채팅 글쓰기도 이 값을 보낸다).
 * 서버 응답: {nick (없으면 null), code (복구 코드)}.
 */
object Nick {
    /**
     * A blank cache, meaning never set or stored as "" because the server reported no nickname,
     * reads as null so callers can treat it as "no nickname".
     */
    fun cached(ctx: Context): String? = ChatPrefs.nick(ctx).ifBlank { null }

    /** 서버 닉네임을 캐시로 — 실패하면 캐시를 그대로 둔다. */
    fun refresh(ctx: Context) {
        // The callback may arrive later, so it keeps only the application context rather than the
        // caller's Activity.
        val app = ctx.applicationContext
        DataApi.nickGet { o, _ -> if (o != null) save(app, o) }
    }

    /**
     * A JSON null nick is stored as "" rather than the literal "null" that org.json's optString
     * returns for null; cached() then turns it back into null.
     */
    private fun save(ctx: Context, o: JSONObject) =
        ChatPrefs.setNick(ctx, if (o.isNull("nick")) "" else o.optString("nick"))

    private fun toast(ctx: Context, s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

    /** 닉네임 정하기/바꾸기. 바뀌면 onDone. */
    fun open(act: Activity, onDone: (() -> Unit)? = null) {
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        val et = EditText(act).apply {
            hint = "닉네임"; setText(cached(act)); maxLines = 1; inputType = InputType.TYPE_CLASS_TEXT
        }
        val tvCode = TextView(act).apply {
            textSize = 12f; setTextColor(ContextCompat.getColor(act, R.color.muted)); setPadding(0, 16, 0, 0)
        }
        box.addView(et); box.addView(tvCode)
        // 복구 코드: 다른 기기에서 이 닉네임(모의투자 기록 포함)을 이어 쓸 때 입력
        DataApi.nickGet { o, _ ->
            val code = o?.optString("code").orEmpty()
            // A JSON null code comes back from optString as the text "null", so it is filtered out
            // together with a blank one; otherwise the hint line stays empty.
            if (code.isNotBlank() && code != "null") tvCode.text = "복구 코드: $code\n기기를 바꾸면 이 코드로 닉네임을 가져올 수 있어요"
        }
        val dlg = MaterialAlertDialogBuilder(act).setTitle("👤 닉네임").setView(box)
            .setNegativeButton("취소", null).setNeutralButton("복구 코드 입력", null)
            .setPositiveButton("저장", null).show()
        // 확인 버튼은 show() 뒤에 다시 걸어, 빈 값·서버 거절(중복 등)이면 창이 닫히지 않게 한다.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val n = et.text.toString().trim()
            if (n.isEmpty()) { toast(act, "닉네임을 입력하세요"); return@setOnClickListener }
            // The dialog is dismissed only on success; on failure the typed name stays in the
            // field and a toast shows the error.
            DataApi.nickSet(n) { o, err ->
                if (o == null) { toast(act, "실패: $err"); return@nickSet }
                save(act, o); dlg.dismiss(); toast(act, "닉네임을 저장했어요"); onDone?.invoke()
            }
        }
        // This dialog is closed before the recovery dialog opens, and onDone is passed along so a
        // successful recovery notifies the same caller.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { dlg.dismiss(); recover(act, onDone) }
    }

    private fun recover(act: Activity, onDone: (() -> Unit)?) {
        val et = EditText(act).apply { hint = "복구 코드"; maxLines = 1; inputType = InputType.TYPE_CLASS_TEXT }
        val box = LinearLayout(act).apply { setPadding(48, 16, 48, 0); addView(et, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        val dlg = MaterialAlertDialogBuilder(act).setTitle("복구 코드로 가져오기").setView(box)
            .setNegativeButton("취소", null).setPositiveButton("가져오기", null).show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val c = et.text.toString().trim()
            if (c.isEmpty()) { toast(act, "복구 코드를 입력하세요"); return@setOnClickListener }
            DataApi.nickRecover(c) { o, err ->
                if (o == null) { toast(act, "실패: $err"); return@nickRecover }
                // cached() reads the value save just wrote, so the toast shows the recovered
                // nickname, or "없음" when the server returned none.
                save(act, o); dlg.dismiss(); toast(act, "닉네임을 가져왔어요: ${cached(act) ?: "없음"}"); onDone?.invoke()
            }
        }
    }
}
