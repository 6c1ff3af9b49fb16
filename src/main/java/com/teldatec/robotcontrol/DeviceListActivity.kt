package com.teldatec.robotcontrol

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DeviceListActivity : AppCompatActivity() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView

    private lateinit var mBtAdapter: BluetoothAdapter

    private var btdevices : ArrayList<String> = arrayListOf()

    var close_btn: Button? = null

    lateinit var titlePairedDevices: TextView;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_list)

        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )

        supportActionBar?.hide()

        close_btn = findViewById<Button>(R.id.close_btn)

        titlePairedDevices = findViewById<TextView>(R.id.title_info);

        viewManager = LinearLayoutManager(this)
        // The chosen list entry goes back to the caller as the activity result, then the picker
        // closes. The placeholder holds no address, so it closes the picker with no result.
        viewAdapter = ListAdapter(btdevices) { idx ->
            val intent = Intent()
            intent.putExtra("device_address", btdevices[idx])
            if (btdevices[idx] != "no devices paired") setResult(Activity.RESULT_OK, intent)
            finish()
        }

        recyclerView = findViewById<RecyclerView>(R.id.paired_devices).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

        close_btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        checkBTState()
        // checkBTState calls finish() when there is no Bluetooth adapter; returning here skips
        // reading bonded devices from a null adapter.
        if (isFinishing) return
        // Cleared on each resume so that returning to this screen does not list the same devices
        // twice.
        btdevices.clear()
        mBtAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = mBtAdapter.getBondedDevices()
        if (pairedDevices.size > 0) {
            titlePairedDevices.visibility = View.VISIBLE
            for (d in pairedDevices) {
                // Each entry is the name and the address on separate lines, and this whole string
                // is what a click returns as "device_address".
                btdevices.add(d.name + "\n" + d.address)
            }
        } else {
            // Placeholder entry; clicking it closes the list without a result.
            btdevices.add("no devices paired")
        }
        viewAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Bluetooth was left off: the picker closes instead of asking again on resume.
        if (resultCode != Activity.RESULT_OK) finish()
    }

    private fun checkBTState() {
        val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Toast.makeText(baseContext, "Device does not support Bluetooth", Toast.LENGTH_SHORT)
                .show()
            finish()
        }
        else {
            mBtAdapter = adapter
            if (!mBtAdapter.isEnabled() && !isFinishing) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Showing the enable request pauses this activity, so onResume runs again once the
                // user answers.
                startActivityForResult(enableBtIntent, 1)
            }
        }
    }
}
