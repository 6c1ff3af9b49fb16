/*
 * Drives a robot over a Bluetooth RFCOMM link from a fullscreen button pad. A device picked in
 * DeviceListActivity comes back as an address through onActivityResult. onResume then runs
 * connectBT, ConnectThread opens the socket off the UI thread and calls makeConnected, and
 * makeConnected starts TransmitThread. Buttons and the seek bar only change shared state: the
 * current command in streaming mode, or command_queue in queuing mode. TransmitThread turns that
 * state into one byte per tick, every command_flow_delay ms, and failures come back as messages to
 * the main-looper handler, while onPause and onResume drop and restore the link through
 * system_state and old_state.
 */
package com.teldatec.robotcontrol

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

// command codes sent to the robot
private const val CMD_IDLE : Int = 73
private const val CMD_STOP : Int = 83
private const val CMD_FWD : Int = 70
private const val CMD_LEFT : Int = 76
private const val CMD_RIGHT : Int = 82
private const val CMD_BWD : Int = 66
private const val CMD_A : Int = 65
private const val CMD_B : Int = 66
private const val CMD_C : Int = 67
private const val CMD_D : Int = 68

/**
 * Indexed by seek bar progress divided by 10, so progress 57 picks index 5 and sets command to 53.
 */
private val CMD_SPEED : IntArray = intArrayOf(48,49,50,51,52,53,54,55,56,57)

/**
 * ARGB colors given to the indicator's GradientDrawable: IND_ON once connected, IND_OFF when idle,
 * and alternating between the two while connecting.
 */
private const val IND_ON : Int = 0xff8bd600.toInt()
private const val IND_OFF : Int = 0xffc50000.toInt()

private const val IND_DELAY : Long = 300L

private const val TAG = "MY_APP_DEBUG_TAG"

class FullscreenActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    var prefs: SharedPreferences? = null
    var status_text: TextView? = null
    private lateinit var runnable: Runnable

    var fwd_btn: Button? = null
    var right_btn: Button? = null
    var bwd_btn: Button? = null
    var left_btn: Button? = null
    var stop_btn: Button? = null

    var a_btn: Button? = null
    var b_btn: Button? = null
    var c_btn: Button? = null
    var d_btn: Button? = null

    var seek_bar: SeekBar? = null

    var connect_btn: Button? = null
    var menu_btn: Button? = null
    var info_btn: Button? = null
    var connect_ind: View? = null

    var ind_state: Boolean = false
    private var bt_adapter: BluetoothAdapter? = null
    private var bt_device: BluetoothDevice? = null
    private var bt_socket: BluetoothSocket? = null
    private var transmit_thread: TransmitThread? = null
    private var connect_thread: ConnectThread? = null
    private var bt_stream: OutputStream? = null
    /**
     * Service record UUID that ConnectThread passes to createRfcommSocketToServiceRecord to build
     * the client socket.
     */
    private val MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Built on the main looper in createHandler, so messages that ConnectThread and TransmitThread
     * post are handled on the UI thread, where Toasts can be shown.
     */
    private lateinit var handler: Handler
    val cyclerDelay: Long = 1000 // in ms
    /**
     * Handler() binds to the looper of the thread constructing the activity, the main thread; it
     * runs the indicator blink runnable every cyclerDelay ms.
     */
    val cycler = Handler()

    var device_address: String? = null

    /**
     * One of Constants.STATE_*. It goes from IDLE to READY_CONNECT when a device is picked, to
     * CONNECTING in connectBT and to RUN in makeConnected. A connection error or disconnectBT
     * returns it to IDLE, and button input is acted on only in STATE_RUN.
     */
    var system_state: Int = Constants.STATE_IDLE
    var old_state: Int = Constants.STATE_IDLE

    /**
     * Holds commands for TransmitThread in queuing mode: the UI thread enqueues and the transmit
     * thread dequeues one per tick.
     */
    var command_queue: Queue = Queue(mutableListOf())
    /**
     * Sent again on every tick in streaming mode; button presses and the seek bar set it, and a
     * release puts it back to CMD_IDLE.
     */
    var command: Int = CMD_IDLE         // idle by default
    var command_flow: Boolean = true    // true: streaming  /  false: queuing
    var command_flow_freq: Int = 10     // def in settings
    /**
     * Derived as 1000 / frequency: the default 10 gives 100 ms and 20 gives 50 ms. TransmitThread
     * sleeps this long before each send.
     */
    var command_flow_delay: Long = 100  // in ms

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        fullscreen()
        // If there is no adapter, checkBTState calls finish(), but onCreate still goes on to set
        // up views and listeners.
        checkBTState()
        setupViews()
        setupListeners()
        createHandler()
        setupPrefs()

        // startIndAnimation posts this runnable, and that only happens from connectBT, which
        // onResume reaches after onCreate has assigned it.
        runnable = Runnable {
            triggerIndicator()
            // Reschedules itself only while connecting. makeConnected and disconnectBT also remove
            // it, so the blinking stops once the state leaves STATE_CONNECTING.
            if (system_state == Constants.STATE_CONNECTING) {
                cycler.postDelayed(runnable, cyclerDelay)
            }
        }
    }

    fun fullscreen() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // Hide the action bar.
        supportActionBar?.hide()
    }

    private fun setupPrefs(){
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs?.registerOnSharedPreferenceChangeListener(this)

        prefs?.also {
            command_flow = it.getBoolean("command_flow", true)
            // The frequency is stored as a string preference, so getStringAsInt parses it; a
            // stored "5" gives 1000 / 5 = 200 ms.
            command_flow_delay = 1000L / getStringAsInt(it, "command_flow_freq", 10)
        }
    }

    private fun setupViews(){
        left_btn = findViewById(R.id.left_btn)
        fwd_btn = findViewById(R.id.fwd_btn)
        right_btn = findViewById(R.id.right_btn)
        bwd_btn = findViewById(R.id.bwd_btn)
        stop_btn = findViewById(R.id.stop_btn)
        a_btn = findViewById(R.id.a_btn)
        b_btn = findViewById(R.id.b_btn)
        c_btn = findViewById(R.id.c_btn)
        d_btn = findViewById(R.id.d_btn)
        seek_bar = findViewById(R.id.seek_bar)
        connect_btn = findViewById(R.id.connect_btn)
        menu_btn = findViewById(R.id.menu_btn)
        info_btn = findViewById(R.id.info_btn)
        connect_ind = findViewById(R.id.connect_ind)
        status_text = findViewById(R.id.status_text)
    }

    private fun setupListeners(){

        // Each pad button maps ACTION_DOWN to handleKeyDown and ACTION_UP to handleKeyUp with its
        // own command; other actions such as MOVE or CANCEL change nothing.
        fwd_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_FWD)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_FWD)
                }
            }
            // The event is passed on to the button so it keeps its own pressed-state drawing, and
            // the listener returns what onTouchEvent returns.
            v?.onTouchEvent(event) ?: true
        }

        bwd_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_BWD)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_BWD)
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        left_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_LEFT)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_LEFT)
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        right_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_RIGHT)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_RIGHT)
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        stop_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_STOP)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_STOP)
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        a_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_A)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_A)
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        b_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_B)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_B)
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        c_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_C)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_C)
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        d_btn?.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    handleKeyDown(CMD_D)
                }
                MotionEvent.ACTION_UP -> {
                    handleKeyUp(CMD_D)
                }
            }
            v?.onTouchEvent(event) ?: true
        }

        // Opens the device picker with request code 1. The pick comes back in onActivityResult,
        // and makeConnected and disconnectBT later swap this listener.
        connect_btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val serverIntent = Intent(baseContext, DeviceListActivity::class.java)
                startActivityForResult(serverIntent, 1)
            }
        })

        menu_btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@FullscreenActivity, SettingsActivity::class.java)
                startActivity(intent)
            }
        })

        info_btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@FullscreenActivity, InfoActivity::class.java)
                startActivity(intent)
            }
        })

        seek_bar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                // The speed is set here even in queuing mode, where it is held only until
                // onStopTrackingTouch queues it.
                command = CMD_SPEED[(progress / 10)]
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
                // NOOP
            }

            // In streaming mode the speed command is sent only while the bar is being dragged,
            // then it falls back to CMD_IDLE. In queuing mode the final speed is queued once on
            // release.
            override fun onStopTrackingTouch(seek: SeekBar) {
                if (command_flow){
                    command = CMD_IDLE
                }
                else{
                    command_queue.enqueue(command)
                }
            }
        })

    }

    fun createHandler(){
        handler = object: Handler(Looper.getMainLooper()){
            override fun handleMessage(msg: Message) {
                // MSG_CONNECTION_ERROR is posted by ConnectThread when connect() fails, and
                // MSG_WRITE_ERROR by TransmitThread.
                if (msg.what == Constants.MSG_CONNECTION_ERROR){
                    // stopIndAnimation removes any pending blink and offIndicator then forces the
                    // unlit color, so the indicator does not stay on whichever color the last
                    // blink left.
                    system_state = Constants.STATE_IDLE
                    stopIndAnimation()
                    offIndicator()
                    Toast.makeText(baseContext, getString(R.string.connect_error), Toast.LENGTH_SHORT).show()
                }
                else if (msg.what == Constants.MSG_WRITE_ERROR){
                    // Only a Toast: system_state stays STATE_RUN, but the transmit loop has
                    // already ended, so no more commands go out until the link is dropped and made
                    // again.
                    Toast.makeText(baseContext, getString(R.string.write_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs for each preference write. TransmitThread reads command_flow and command_flow_delay on
     * every tick, so a change takes effect from the next send without reconnecting.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (prefs == null) return
        when (key) {
            "command_flow" -> {
                command_flow = prefs.getBoolean("command_flow", true)
            }
            "command_flow_freq" -> {
                command_flow_delay = 1000L / getStringAsInt(prefs, "command_flow_freq", 10)
            }
        }
    }

    private fun handleKeyDown(cmd: Int){
        // Input is ignored unless connected, so nothing is set or queued while idle or connecting.
        if (system_state != Constants.STATE_RUN) return
        if (command_flow) command = cmd
        else command_queue.enqueue(cmd)
    }

    private fun handleKeyUp(cmd: Int){
        if (system_state != Constants.STATE_RUN) return
        if (command_flow) command = CMD_IDLE
        else command_queue.enqueue(cmd + 32)   // lower case
    }

    fun onIndicator() {
        // mutate() gives this view its own drawable state, so recoloring does not change other
        // views that share the same background resource; the cast throws if connect_ind or its
        // background is missing or of another type.
        val buttonBg: GradientDrawable = connect_ind?.background?.mutate() as GradientDrawable
        buttonBg.setColor(IND_ON)
    }

    fun offIndicator() {
        val buttonBg: GradientDrawable = connect_ind?.background?.mutate() as GradientDrawable
        buttonBg.setColor(IND_OFF)
    }

    fun triggerIndicator() {
        val buttonBg: GradientDrawable = connect_ind?.background?.mutate() as GradientDrawable
        // Alternates on each call: with ind_state false it sets IND_ON and flips the flag to true,
        // and the next call sets IND_OFF.
        buttonBg.setColor(if (ind_state) IND_OFF else IND_ON)
        ind_state = !ind_state
    }

    fun startIndAnimation(){
        // The first blink comes after cyclerDelay (1000 ms), and the runnable then reposts itself
        // while connecting.
        cycler.postDelayed(runnable, cyclerDelay)
    }

    fun stopIndAnimation(){
        cycler.removeCallbacks(runnable)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker returns no data when closed by its button or by the placeholder entry, and
        // then nothing changes here. Picker entries are "name\naddress", which is why the tail of
        // the string is taken below.
        data ?: return
        // Keeps only the last 17 characters, the length of a colon-separated Bluetooth MAC address
        // such as "00:11:22:33:44:55". A shorter extra throws. The request code is not checked, so
        // any result that carries data is taken as a device pick and sets
        // STATE_READY_CONNECT.
        device_address = data.getStringExtra("device_address")?.let { it.substring(it.length - 17) }
        system_state = Constants.STATE_READY_CONNECT
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            fullscreen()
        }
    }

    override fun onResume() {
        super.onResume()
        // A device picked in DeviceListActivity arrives through onActivityResult, which runs
        // before onResume. STATE_READY_CONNECT therefore triggers the connection here. A link that
        // was dropped in onPause is restored through old_state.
        if (old_state == Constants.STATE_RUN || system_state == Constants.STATE_READY_CONNECT) {
            connectBT()
        }
    }

    override fun onPause() {
        super.onPause()
        // Saved before disconnectBT resets system_state to idle, otherwise onResume could not tell
        // that a link existed.
        old_state = system_state
        if (old_state == Constants.STATE_RUN) {
            disconnectBT()
        }
    }

    fun disconnectBT() {
        stopIndAnimation()
        // IDLE is set before the threads are cancelled, so the blink runnable stops rescheduling
        // and pad input is ignored from here on.
        system_state = Constants.STATE_IDLE
        // ConnectThread.cancel closes the shared bt_socket, which ends the link whether connect()
        // is still pending or already done. TransmitThread.cancel clears its running flag before
        // closing the stream, so the write that then fails is not reported as MSG_WRITE_ERROR.
        connect_thread?.cancel()
        transmit_thread?.cancel()
        connect_btn?.setBackgroundResource(R.drawable.ic_bluetooth_searching_black_24dp)
        // The connect button goes back to opening the picker, the reverse of the swap in
        // makeConnected.
        connect_btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val serverIntent = Intent(baseContext, DeviceListActivity::class.java)
                startActivityForResult(serverIntent, 1)
            }
        })
        offIndicator()
    }

    fun connectBT() {
        // CONNECTING is set first so the blink runnable keeps rescheduling; the state drops back
        // to IDLE below when no device has been picked yet.
        system_state = Constants.STATE_CONNECTING
        checkBTState()
        if (device_address == null) {
            system_state = Constants.STATE_IDLE
            return
        }
        startIndAnimation()
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is why
        // onActivityResult trims the extra to its last 17 characters.
        bt_device = bt_adapter?.getRemoteDevice(device_address)
        connect_thread = ConnectThread(bt_device)
        connect_thread?.start()
    }

    /**
     * Called by ConnectThread after connect() succeeds. bt_stream has to be set before
     * TransmitThread starts, because the loop writes through it.
     */
    fun makeConnected(){
        stopIndAnimation()
        onIndicator()
        system_state = Constants.STATE_RUN
        connect_btn?.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp)
        connect_btn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                disconnectBT()
            }
        })
        bt_stream = bt_socket?.getOutputStream()
        transmit_thread = TransmitThread()
        transmit_thread?.start()
    }

    /** Checks Bluetooth support and asks to turn Bluetooth on if it's off. **/
    private fun checkBTState() {
        bt_adapter = BluetoothAdapter.getDefaultAdapter()
        // Bluetooth isn't supported
        if (bt_adapter == null) {
            Toast.makeText(baseContext, "Device does not support Bluetooth", Toast.LENGTH_SHORT)
                .show()
            finish()
        } else {
            // Bluetooth not turned on
            if (!bt_adapter!!.isEnabled) {
                val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableIntent, 1)
            }
        }
    }

    // Send a command via Bluetooth
    private fun sendCommand(cmd: Int) {
        try {
            // OutputStream.write(Int) sends only the low 8 bits, so each command goes out as one
            // byte.
            bt_stream?.write(cmd)
        } catch (e: IOException) {
            Log.e(TAG, "Error occurred when sending data", e)
            return
        }
    }


    /**
     * As an inner class it reads the activity's command, command_flow, command_flow_delay and
     * queue directly. makeConnected creates one per connection, and it stops on cancel() from
     * disconnectBT or on its first reported write error.
     */
    private inner class TransmitThread : Thread() {
        private val running = AtomicBoolean(false)

        override fun run() {
            running.set(true)
            /** MAIN LOOP **/
            while (running.get()) {
                // The sleep comes first, so the first byte goes out one delay after connecting;
                // the delay is read again each tick, so a frequency change applies on the next
                // pass.
                Thread.sleep(command_flow_delay)
                try {
                    // In streaming mode the current command is resent every tick, so a held button
                    // repeats at command_flow_freq per second, and CMD_IDLE keeps going out while
                    // idle. In queuing mode an empty queue skips the write through continue and
                    // waits for the next tick.
                    val cmd = if (command_flow) command else (command_queue.dequeue() ?: continue)
                    write(cmd)
                } catch (e: IOException) {
                    Log.e(TAG, "Couldn't send data to the other device", e)
                    // Posting to the main-looper handler lets the UI thread show the Toast, and
                    // break then ends this thread.
                    handler.obtainMessage(Constants.MSG_WRITE_ERROR).sendToTarget()
                    break
                }
            }
        }

        fun write(str: Int) {
            try {
                bt_stream?.write(str)
            } catch (e: IOException) {
                Log.e(TAG, "Error occurred when sending data", e)
                // run() reports a failed send and ends the loop; after cancel() the loop just ends
                if (running.get()) throw e
            }
        }

        fun cancel(){
            // The flag is cleared before closing, so the write that fails on the closed stream is
            // swallowed in write() rather than reported, and the loop exits at its next check.
            running.set(false)
            try {
                bt_stream?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Could not close the connect socket", e)
            }
        }

    }


    /**
     * Runs the blocking connect() off the UI thread and stores the socket in the activity's
     * bt_socket, where makeConnected and disconnectBT reach it.
     */
    private inner class ConnectThread(val device: BluetoothDevice?) : Thread() {

        override fun run() {

            // Create the client socket
            bt_socket = device?.createRfcommSocketToServiceRecord(MY_UUID)

            // Cancel discovery, even though we didn't start it
            bt_adapter?.cancelDiscovery()

            // Make a connection to the socket
            try {
                // Blocks until the link is up or fails. Closing the socket from cancel() makes it
                // throw, and that is reported the same way as any other failure.
                bt_socket?.connect()
            } catch (e1: IOException) {
                Log.e(TAG, "Could not connect to the client socket", e1)
                handler.obtainMessage(Constants.MSG_CONNECTION_ERROR).sendToTarget()
                return
            }
            // Reached only after a successful connect, so makeConnected can open the output stream
            // of the socket set above.
            makeConnected()
        }

        fun cancel(){
            try {
                bt_socket?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Could not close the client socket", e)
            }
        }

    }

    companion object {
        /**
         * Configure if to hide screen or not (-- IN DEVELOPMENT --)
         */
        private const val AUTO_HIDE = true

        /**
         * Specify the delay (in ms) in which the UI should be hidden after it's shown
         */
        private const val AUTO_HIDE_DELAY_MILLIS = 3000

        private const val UI_ANIMATION_DELAY = 300
    }

}
