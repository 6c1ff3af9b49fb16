package com.teldatec.robotcontrol

import android.content.SharedPreferences

// preferences keep integers as strings; this routine reads one back as an Int
fun getStringAsInt(prefs: SharedPreferences, key: String, def_val: Int):Int {
    val sval : String? = prefs.getString(key, null)
    return if(sval!= null) {
        // A stored value that is not an integer throws NumberFormatException here.
        sval.toInt()
    } else {
        def_val
    }
}
