/*
 * Checks getStringAsInt on the default shared preferences: with nothing stored under the key it
 * returns the given default, and a stored numeric string such as "25" comes back as the Int 25.
 */
package com.teldatec.robotcontrol

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun readsTheStoredNumberElseTheDefault() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertEquals(10, getStringAsInt(prefs, "command_flow_freq", 10))
        prefs.edit().putString("command_flow_freq", "25").commit()
        assertEquals(25, getStringAsInt(prefs, "command_flow_freq", 10))
    }
}
