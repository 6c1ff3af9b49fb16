/*
 * Robolectric tests for the control screen, FullscreenActivity: its layout and start state, how it
 * reacts to missing or disabled Bluetooth, and the menu and info buttons that open
 * SettingsActivity and InfoActivity. A Before step turns the shadow Bluetooth adapter on, so every
 * test starts from a usable adapter; tests needing another state change it before building the
 * activity. The settings test edits preferences through the real fragment and reads them back from
 * the control screen's fields without recreating it.
 */
package com.teldatec.robotcontrol

import android.bluetooth.BluetoothAdapter
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ControlScreenTest {

    /**
     * Tests that need Bluetooth missing or off change the adapter after this runs and before
     * start().
     */
    @Before
    fun bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity has
     * already made its Bluetooth checks and laid out its views.
     */
    private fun start() = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

    @Test
    fun startsFromTheLauncherFullscreenWithPadSpeedBarAndRedIndicator() {
        val app = start()
        // The manifest must make FullscreenActivity the launcher entry point.
        assertEquals(FullscreenActivity::class.java.name,
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        for (id in listOf(R.id.fwd_btn, R.id.bwd_btn, R.id.left_btn, R.id.right_btn, R.id.stop_btn,
                R.id.a_btn, R.id.b_btn, R.id.c_btn, R.id.d_btn, R.id.connect_btn, R.id.menu_btn, R.id.info_btn)) {
            assertTrue(app.findViewById<Button>(id).isShown)
        }
        // A max of 90 is the top speed; LinkTest sets progress 90 and expects the character '9' to
        // be sent.
        assertEquals(90, app.findViewById<SeekBar>(R.id.seek_bar).max)
        assertNotNull(app.findViewById<TextView>(R.id.status_text))
        val indicator = app.findViewById<View>(R.id.connect_ind).background as GradientDrawable
        // The disconnected colour, the same value LinkTest calls RED.
        assertEquals(0xffc50000.toInt(), indicator.color!!.defaultColor)
        assertFalse(app.supportActionBar!!.isShowing)
        // Fullscreen is checked through the legacy systemUiVisibility flags on the decor view.
        assertTrue(app.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // State 0 is idle and unconnected, the state LinkTest expects after a disconnect.
        assertEquals(0, app.system_state)
        assertFalse(app.isFinishing)
    }

    @Test
    fun withoutBluetoothItSaysSoAndCloses() {
        // Set before start() because the support check happens while the activity is being set up;
        // it then toasts and finishes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val app = start()
        assertEquals("Device does not support Bluetooth", ShadowToast.getTextOfLatestToast())
        assertTrue(app.isFinishing)
    }

    @Test
    fun withBluetoothOffItAsksToTurnItOn() {
        // With the adapter off, the activity asks for the enable dialog as a result request
        // instead of finishing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val app = start()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun menuOpensSettingsWhoseChangesReachTheControlScreen() {
        val app = start()
        // Defaults before anything is stored: streaming on with a delay of 100, consistent with
        // 1000 divided by UtilsTest's default frequency of 10.
        assertTrue(app.command_flow)
        assertEquals(100L, app.command_flow_delay)
        app.findViewById<Button>(R.id.menu_btn).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.fragments.single() as SettingsActivity.SettingsFragment
        // Setting the preference objects persists the values as a user's change would, without
        // clicking through the screen.
        fragment.findPreference<SwitchPreferenceCompat>("command_flow")!!.isChecked = false
        fragment.findPreference<ListPreference>("command_flow_freq")!!.value = "4"
        // The control screen was never recreated, so it must take up new values while alive;
        // frequency "4" gives 250, which is 1000 / 4.
        assertFalse(app.command_flow)
        assertEquals(250L, app.command_flow_delay)
    }

    @Test
    fun infoOpensInfoWhoseCloseButtonClosesIt() {
        val app = start()
        app.findViewById<Button>(R.id.info_btn).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, intent.component!!.className)

        // Built from the captured intent, as the system would start it.
        val info = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
        info.findViewById<Button>(R.id.close_btn).performClick()
        // The close button finishes the info screen.
        assertTrue(info.isFinishing)
    }
}
