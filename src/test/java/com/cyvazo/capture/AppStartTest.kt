/*
 * Runs the app twice from its launcher intent against freshly seeded test data. The first launch
 * must land on LoginActivity, and signing in must lead to DashBoardActivity. A second launch, with
 * the stored session, must open the dashboard directly.
 */
package com.cyvazo.capture

import android.Manifest
import android.app.Activity
import com.cyvazo.capture.activity.AccountSteps
import com.cyvazo.capture.activity.DashBoardActivity
import com.cyvazo.capture.activity.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the stand-in server, then the app from its launcher intent, as a device runs it; prints
 * the screen reached and saves a screenshot (target/screens/). `mvn -B test -Dtest=AppStartTest`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Before
    fun setUp() {
        TestServer.fresh()
        // Location is granted before launch, so screens that check it find it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun report(activity: Activity) {
        println("Screen reached: " + AppRun.screen(activity))
        println("Screenshot: " + AppRun.screenshot(activity).absolutePath)
    }

    @Test
    fun freshInstallOpensLoginThenStoredSessionOpensDashboard() {
        val login = AppRun.launch()
        report(login)
        assertTrue(login is LoginActivity)

        AccountSteps.typeLogin(login, "demo", "demo1234")
        // follow keeps idling the looper and opening started activities until none starts for 2.5
        // s.
        assertTrue(AppRun.follow(login) is DashBoardActivity)

        // No fresh() runs in between, so this launch sees whatever the login stored.
        val again = AppRun.launch()
        report(again)
        assertTrue(again is DashBoardActivity)
    }
}
