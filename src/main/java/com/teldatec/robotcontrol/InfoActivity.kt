/*
 * Shows a static information screen in immersive fullscreen with the action bar hidden. Its only
 * control is the close button, which finishes the activity and returns to the screen that started
 * it.
 */
package com.teldatec.robotcontrol

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {
    var close_btn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        supportActionBar?.hide()

        close_btn = findViewById<Button>(R.id.close_btn)
        // findViewById returns null if the layout lacks close_btn, and then no listener is set and
        // the screen has no close control.
        if (close_btn != null) {
            close_btn?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    finish()
                }
            })
        }
    }

}
