/*
 * Robolectric tests for FullscreenActivity's Bluetooth link: picking a bonded robot, connecting,
 * sending drive codes by streaming or queuing, and ending the link on user action, pause or a
 * failed write. Each test bonds one shadow device at ADDRESS and builds the activity through a
 * kept controller so it can be paused and resumed; the bytes the app writes are read from the
 * shadow socket's output sink. The app connects and sends off the main thread, so waitFor polls a
 * condition while idling the main looper, and After calls disconnectBT so no link is left open for
 * the next test. Codes seen here: 73 with nothing held, 70 while forward is held, 83 while stop is
 * held, 102 and 115 on those releases in queue mode, and a digit character for the speed.
 */
package com.teldatec.robotcontrol

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/**
 * socket() relies on the shadow device handing out the same socket for this address until
 * ShadowBluetoothDevice.reset().
 */
private const val ADDRESS = "00:11:22:33:44:55"
/**
 * The connect indicator's fill colours; ControlScreenTest checks the same red at start.
 */
private const val GREEN = 0xff8bd600.toInt()
private const val RED = 0xffc50000.toInt()

// The robot at the far end is Robolectric's shadow socket: what the app sends is read from its sink.
@RunWith(RobolectricTestRunner::class)
class LinkTest {

    private lateinit var controller: ActivityController<FullscreenActivity>
    private lateinit var app: FullscreenActivity
    // Every byte drained from the sink so far, kept across receiveUntil calls; each call looks
    // only at what arrived after its own start index.
    private val received = mutableListOf<Int>()

    @Before
    fun setUp() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val robot = ShadowBluetoothDevice.newInstance(ADDRESS)
        shadowOf(robot).setName("robot")
        shadowOf(adapter).setBondedDevices(setOf(robot))
        controller = Robolectric.buildActivity(FullscreenActivity::class.java).setup()
        app = controller.get()
    }

    @After
    fun endTheLink() {
        app.disconnectBT()
    }

    // Must match the device and UUID the app connects with, so this returns the socket the app
    // uses.
    private fun socket(): BluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    private fun waitFor(what: () -> Boolean) {
        // A 20 s ceiling makes a stuck background thread fail the test instead of hanging it.
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Idling lets posted UI work, such as toasts and indicator changes, run between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Reads what the robot receives until [code] arrives [times] times; returns all read so far. */
    private fun receiveUntil(code: Int, times: Int = 1): List<Int> {
        val sink = shadowOf(socket()).outputStreamSink
        val from = received.size
        waitFor {
            // available() guards each read, so a poll never blocks waiting for the robot's next
            // byte.
            while (sink.available() > 0) received += sink.read()
            // Only bytes from this call count: with received already [73, 73], from is 2, so
            // receiveUntil(73) still waits for a new 73.
            received.subList(from, received.size).count { it == code } >= times
        }
        return received.subList(from, received.size)
    }

    private fun clickConnect() = app.findViewById<Button>(R.id.connect_btn).performClick()

    /** The connect button's list hands back [result], as the user leaves and comes back to the control screen. */
    private fun pick(result: Intent?) {
        clickConnect()
        // The pick goes back as the result of the control screen's own request; no list activity
        // is started here.
        val request = shadowOf(app).nextStartedActivityForResult.intent
        controller.pause()
        // A null result models the list closed without a pick.
        shadowOf(app).receiveResult(request, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        controller.resume()
    }

    private fun connect() {
        pick(Intent().putExtra("device_address", "robot\n$ADDRESS"))
        waitFor { transmitThread()?.isAlive == true } // it starts last, after system_state 3
    }

    private fun indicator() = (app.findViewById<View>(R.id.connect_ind).background as GradientDrawable).color!!.defaultColor

    // The resource id the connect button's background was inflated from, which tells the connect
    // and disconnect icons apart.
    private fun connectIcon() = shadowOf(app.findViewById<Button>(R.id.connect_btn).background).createdFromResId

    private fun touch(id: Int, action: Int) {
        val now = SystemClock.uptimeMillis()
        // A touch at (1, 1) inside the view, so the button's touch handling sees a press or
        // release like a finger's.
        app.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    // Read by reflection because the field is private; null until the app starts its transmit
    // loop.
    private fun transmitThread() = FullscreenActivity::class.java.getDeclaredField("transmit_thread")
        .apply { isAccessible = true }.get(app) as Thread?

    @Test
    fun thePickedRobotConnectsWhileTheIndicatorBlinks() {
        clickConnect()
        val request = shadowOf(app).nextStartedActivityForResult.intent
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, request).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewById<RecyclerView>(R.id.paired_devices).getChildAt(0).performClick()
        // Holds the connect call open so the test can watch the connecting state before letting it
        // finish.
        shadowOf(socket()).blockConnect()
        controller.pause()
        // The list's real result is passed on, so the app parses the row text that
        // DeviceListActivity hands back.
        shadowOf(app).receiveResult(request, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        controller.resume()

        // The app keeps only the address from the name-newline-address row text.
        assertEquals(ADDRESS, app.device_address)
        // State 1 while the blocked connect is pending.
        assertEquals(1, app.system_state)
        // Green after one second and red after another: the indicator toggles each second while
        // connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(GREEN, indicator())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(RED, indicator())

        shadowOf(socket()).unblockConnect()
        // Unblocking lets the connect finish; state 3 is connected.
        waitFor { app.system_state == 3 }
        // Two idle codes show the transmit loop running with nothing pressed.
        receiveUntil(73, times = 2)
        assertEquals(GREEN, indicator())
        // While connected the button shows the disabled icon, and its next click disconnects.
        assertEquals(R.drawable.ic_bluetooth_disabled_black_24dp, connectIcon())
    }

    @Test
    fun theListClosedWithoutAPickLeavesTheAppIdle() {
        pick(null)
        assertEquals(0, app.system_state)
        // No pick, so no connect was attempted on the socket.
        assertFalse(socket().isConnected)
        assertEquals(RED, indicator())
    }

    @Test
    fun aFailedConnectGoesBackToIdleAndSaysSo() {
        // Closing the socket first makes the app's connect attempt fail.
        socket().close()
        pick(Intent().putExtra("device_address", "robot\n$ADDRESS"))
        // The failure is reported off the main thread, so the toast appears only after polling.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, app.system_state)
        assertEquals(RED, indicator())
    }

    @Test
    fun streamingSendsTheHeldCodeEachTickAndIdleAfterRelease() {
        touch(R.id.fwd_btn, MotionEvent.ACTION_DOWN)
        // Before any connection, a press leaves command at the idle code 73.
        assertEquals(73, app.command)
        touch(R.id.fwd_btn, MotionEvent.ACTION_UP)
        connect()

        touch(R.id.fwd_btn, MotionEvent.ACTION_DOWN)
        // Streaming resends the held code each tick, so two 70s arrive while forward is held.
        receiveUntil(70, times = 2)
        touch(R.id.fwd_btn, MotionEvent.ACTION_UP)
        // Releasing returns the stream to the idle code.
        receiveUntil(73)
        touch(R.id.stop_btn, MotionEvent.ACTION_DOWN)
        receiveUntil(83)
        touch(R.id.stop_btn, MotionEvent.ACTION_UP)

        val seekBar = app.findViewById<SeekBar>(R.id.seek_bar)
        // Progress 57 sends the character '5', as progress 90 sends '9' in the queue test.
        seekBar.progress = 57
        receiveUntil('5'.code)
        // Setting progress in code does not call onStopTrackingTouch, so it is called here; after
        // it the stream is back to the idle code.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        receiveUntil(73)
    }

    @Test
    fun queuingSendsEachPressReleaseAndSpeedOnceInOrder() {
        // command_flow false selects queue mode; commit() stores it at once, before connect().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("command_flow", false).commit()
        connect()
        touch(R.id.fwd_btn, MotionEvent.ACTION_DOWN)
        touch(R.id.fwd_btn, MotionEvent.ACTION_UP)
        touch(R.id.stop_btn, MotionEvent.ACTION_DOWN)
        touch(R.id.stop_btn, MotionEvent.ACTION_UP)
        val seekBar = app.findViewById<SeekBar>(R.id.seek_bar)
        seekBar.progress = 90
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        // Queue mode sends each event once and in order: press 70, release 102, press 83, release
        // 115, then '9' for speed 90, with nothing else sent since the connection opened.
        assertEquals(listOf(70, 102, 83, 115, '9'.code), receiveUntil('9'.code))
    }

    @Test
    fun theConnectButtonDisconnectsThenOpensTheListAgain() {
        connect()
        receiveUntil(73) // the transmit loop runs
        clickConnect()
        // The click disconnects at once: state, colour and icon change before any idle.
        assertEquals(0, app.system_state)
        assertEquals(RED, indicator())
        assertEquals(R.drawable.ic_bluetooth_searching_black_24dp, connectIcon())
        waitFor { !transmitThread()!!.isAlive }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ShadowToast.getTextOfLatestToast()) // no write_error for a link the user closed
        clickConnect()
        // Once idle, the same button opens the device list again.
        assertEquals(DeviceListActivity::class.java.name,
            shadowOf(app).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun leavingDropsTheLinkAndComingBackReconnects() {
        connect()
        controller.pause()
        // Pausing drops the link at once.
        assertEquals(0, app.system_state)
        assertFalse(socket().isConnected)
        ShadowBluetoothDevice.reset() // the next connect gets a fresh socket, as on a phone
        controller.resume()
        // Resuming reconnects to the remembered device_address without a new pick.
        waitFor { app.system_state == 3 }
        assertEquals(ADDRESS, app.device_address)
        receiveUntil(73, times = 2)
    }

    @Test
    fun aFailedSendSaysSoAndEndsTheTransmitLoop() {
        connect()
        // Closing the sink makes the app's next write fail.
        shadowOf(socket()).outputStreamSink.close()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.write_error), ShadowToast.getTextOfLatestToast())
        // After the write error the transmit thread ends on its own.
        waitFor { !transmitThread()!!.isAlive }
    }
}
