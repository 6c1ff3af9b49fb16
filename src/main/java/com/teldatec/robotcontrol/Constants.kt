/*
 * Integer codes for the control screen's connection states and for the error messages its worker
 * threads post.
 */
package com.teldatec.robotcontrol

// General constants
class Constants {
    companion object {
        const val STATE_IDLE = 0
        const val STATE_CONNECTING = 1
        const val STATE_READY_CONNECT = 2
        const val STATE_RUN = 3

        const val MSG_CONNECTION_ERROR = 160
        const val MSG_WRITE_ERROR = 161
    }
}
