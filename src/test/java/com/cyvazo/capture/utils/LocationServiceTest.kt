/*
 * Drives LocationService under Robolectric with a shadowed last known GPS position, a geocoder
 * shadow that answers every lookup with a Berlin address, and a test server that records positions
 * the app posts. One test checks that a position is stored in the preferences with its geocoded
 * address line and country code and also sent. The other checks the gates: with the app behind
 * nothing is stored, and with notifications or tracking off the position is stored but not sent.
 */
package com.cyvazo.capture.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.activity.appInFront
import com.cyvazo.capture.activity.gps
import com.cyvazo.capture.activity.logInAsDemo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** The device's geocoding backend: every point resolves to an address in Berlin at that point. */
@Implements(Geocoder::class)
class BerlinGeocoder {
    /**
     * Echoes the requested coordinates back so stored values can be compared with the position set
     * by fix, and ignores maxResults.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOf(Address(Locale.GERMANY).apply {
        this.latitude = latitude
        this.longitude = longitude
        countryCode = "DE"
        countryName = "Germany"
        setAddressLine(0, "Mitte, Berlin")
    })

    companion object {
        // Robolectric looks up static shadow methods as Java statics, hence @JvmStatic; returning
        // true makes the geocoder appear available.
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BerlinGeocoder::class])
class LocationServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A fresh server per test keeps positions posted by an earlier test from satisfying
        // sent().
        TestServer.fresh()
    }

    /** The device's GPS has a fix at the point. */
    private fun fix(lat: Double, lng: Double) {
        gps(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
    }

    /**
     * Null until the server holds a location for user demo, otherwise the lat and lon it received.
     */
    private fun sent() = TestServer.userLocation("demo")?.let { listOf(it["lat"], it["lon"]) }

    @Test
    fun trackingStoresThePositionAndSendsIt() {
        val prefs = logInAsDemo()
        appInFront(true)
        fix(52.5101, 13.3902)
        val service = Robolectric.buildService(LocationService::class.java).create()
        // The send does not happen on the test thread, so the test polls the server instead of
        // asserting at once.
        TestServer.waitFor { sent() != null }
        assertEquals(listOf(52.5101, 13.3902), sent())
        assertEquals(listOf("52.5101", "13.3902", "Mitte, Berlin", "DE"), listOf(prefs.fc_lat, prefs.fc_lng, prefs.fc_region, prefs.fc_cCode))
        service.destroy()
    }

    @Test
    fun sendsOnlyWhileNotificationsAndTrackingAreOnAndTheAppIsInFront() {
        val prefs = logInAsDemo()
        fix(52.5101, 13.3902)
        appInFront(false)
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        Thread.sleep(500) // the timer's first run (wall clock)
        // Runs main-looper tasks posted by that first timer run before checking that nothing was
        // stored.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("behind: no fix taken", "", prefs.fc_lat)

        appInFront(true)
        // Each pair turns exactly one switch off; clearing fc_lat makes the wait prove a new
        // position was stored.
        for ((notifications, tracking) in listOf(false to true, true to false)) {
            prefs.notificationStatus = notifications
            prefs.enableTracking = tracking
            prefs.fc_lat = ""
            // Calls the lookup directly instead of waiting for the timer.
            service.locationData()
            TestServer.waitFor { prefs.fc_lat == "52.5101" }
        }
        // Gives a background send time to reach the server before checking that none did.
        Thread.sleep(500)
        assertNull("stored but not sent", sent())
    }
}
