package com.teldatec.robotcontrol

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
 * Speeds 0–9 are sent as the ASCII digit codes '0' to '9'.
 */
private val CMD_SPEED : IntArray = intArrayOf(48,49,50,51,52,53,54,55,56,57)

/**
 * Opaque ARGB colours; toInt() keeps the bit pattern as a negative Int.
 */
private const val IND_OFF : Int = 0xff8bd600.toInt()
private const val IND_ON : Int = 0xffc50000.toInt()

private const val IND_DELAY : Long = 300.toLong()

private const val TAG = "MY_APP_DEBUG_TAG"
