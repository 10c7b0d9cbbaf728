/*
 * Hosts a KimchiView over the activity's content root, starting it while the screen is in the
 * foreground and stopping it on pause, and the back button just finishes the activity.
 */
package com.torrolix.alarm

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

/** 김치 프리미엄 전용 화면. */
class KimchiActivity : AppCompatActivity() {
    private lateinit var kimchi: KimchiView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_kimchi)
        val root = findViewById<View>(android.R.id.content)
        kimchi = KimchiView(this, root)
        findViewById<Button>(R.id.btnKimchiBack).setOnClickListener { finish() }
    }

    override fun onResume() { super.onResume(); kimchi.start() }
    override fun onPause() { kimchi.stop(); super.onPause() }
}
