/*
 * Robolectric tests for DeviceListActivity, the picker that lists the adapter's bonded devices in
 * a RecyclerView and hands the chosen one back to its caller. Each test seeds
 * ShadowBluetoothAdapter with bonded devices or a Bluetooth state, builds the activity, and idles
 * the main looper so the rows are laid out before it reads their text or clicks them. Results are
 * checked through the shadow activity's result code and intent. The "device_address" extra carries
 * the whole row text, name, newline and address, not only the address.
 */
package com.teldatec.robotcontrol

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceListTest {

    /**
     * One default adapter for all tests; its shadow state is what the activity sees when it asks
     * for the default adapter.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun bluetoothOn() {
        shadowOf(adapter).setEnabled(true)
    }

    private fun open(): DeviceListActivity {
        val list = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        // Rows are laid out only when pending main-thread work runs, so without this idle the
        // RecyclerView may have no children yet.
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    private fun entries(list: DeviceListActivity): List<View> {
        val rows = list.findViewById<RecyclerView>(R.id.paired_devices)
        // Only attached children are read, which covers every row while the list fits on screen;
        // these tests use at most two devices.
        return List(rows.childCount) { rows.getChildAt(it) }
    }

    private fun View.text() = findViewById<TextView>(R.id.bt_item).text.toString()

    @Test
    fun listsEachPairedDeviceAndATapHandsItBack() {
        val robot = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(robot).setName("robot")
        val other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")
        shadowOf(other).setName("other")
        // The linked set fixes the bonded order, but the rows are compared as a set, so their
        // display order is not asserted.
        shadowOf(adapter).setBondedDevices(linkedSetOf(robot, other))

        val list = open()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.title_info).visibility)
        val rows = entries(list)
        // Each row shows the name, a newline, then the address.
        assertEquals(setOf("robot\n00:11:22:33:44:55", "other\n66:77:88:99:AA:BB"), rows.map { it.text() }.toSet())

        val row = rows.first { it.text().startsWith("other") }
        row.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        // The extra holds the full row text; LinkTest shows the control screen reducing it to the
        // bare address.
        assertEquals("other\n66:77:88:99:AA:BB", shadowOf(list).resultIntent.getStringExtra("device_address"))
        assertTrue(list.isFinishing)
    }

    @Test
    fun withNonePairedItSaysSoAndItsCloseButtonClosesIt() {
        val list = open()
        // With no bonded devices, a single placeholder row stands in for the list.
        assertEquals(listOf("no devices paired"), entries(list).map { it.text() })
        // The title is hidden when there is nothing to pick.
        assertEquals(View.GONE, list.findViewById<View>(R.id.title_info).visibility)
        list.findViewById<Button>(R.id.close_btn).performClick()
        assertTrue(list.isFinishing)
    }

    @Test
    fun tappingTheNonePairedEntryClosesItWithoutAPick() {
        val list = open()
        // The placeholder row is clickable but returns no pick: RESULT_CANCELED with a null
        // intent.
        entries(list).single().performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).resultCode)
        assertEquals(null, shadowOf(list).resultIntent)
        assertTrue(list.isFinishing)
    }

    @Test
    fun onResumingAgainItShowsTheDevicesPairedMeanwhile() {
        // The controller is kept, not just the activity, so the screen can be paused and resumed.
        val screen = Robolectric.buildActivity(DeviceListActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val robot = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(robot).setName("robot")
        shadowOf(adapter).setBondedDevices(setOf(robot))
        // A device bonded after the first display appears only after pause and resume, so the list
        // is refilled on resume.
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("robot\n00:11:22:33:44:55"), entries(screen.get()).map { it.text() })
    }

    @Test
    fun withoutBluetoothItSaysSoAndCloses() {
        // Set before building; the activity toasts and finishes during setup.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val list = open()
        assertEquals("Device does not support Bluetooth", ShadowToast.getTextOfLatestToast())
        assertTrue(list.isFinishing)
    }

    @Test
    fun withBluetoothOffItAsksToTurnItOnAndClosesWhenDeclined() {
        shadowOf(adapter).setEnabled(false)
        // The controller is kept to deliver the dialog's answer around a pause and resume, as
        // leaving for the system dialog would.
        val screen = Robolectric.buildActivity(DeviceListActivity::class.java).setup()
        val request = shadowOf(screen.get()).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.action)
        screen.pause()
        // RESULT_CANCELED delivered while paused, then a resume, models the user declining the
        // enable dialog.
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_CANCELED, null)
        screen.resume()
        // After the refusal there is no second enable request; the list finishes instead.
        assertEquals(null, shadowOf(screen.get()).nextStartedActivityForResult)
        assertTrue(screen.get().isFinishing)
    }
}
