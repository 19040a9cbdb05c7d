package com.cyvazo.capture.utils

import android.content.Context
import com.cyvazo.capture.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyPreferencesTest {

    @Test
    fun notificationStatusDefaultsOnAndIsStoredUnderItsKey() {
        TestServer.fresh()
        val context = RuntimeEnvironment.getApplication()
        val file = context.getSharedPreferences("Cyvazo_Enterprise_Social", Context.MODE_PRIVATE)
        val prefs = MyPreferences.instance(context)
        assertTrue(prefs.notificationStatus)
        prefs.notificationStatus = false
        assertFalse(file.getBoolean("notificationsStatus", true))
        prefs.userAuthToken = "t1"
        assertEquals("t1", MyPreferences.instance(context).userAuthToken)
    }
}
