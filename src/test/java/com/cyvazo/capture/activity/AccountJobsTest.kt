/*
 * Drives the login, forgot-password and change-password screens under Robolectric against a test
 * server reset for each test. Each test checks what the flow stores in MyPreferences, which
 * activity it queues next, and which field error, banner or toast it shows. AccountSteps holds
 * helpers shared with another test class. signIn types credentials into a new LoginActivity and
 * waits for the dashboard intent. nextStarted polls the shadow application's started-activity
 * queue and consumes its head. serverData reads a table of the server's in-memory data by
 * reflection. setUp keeps the port TestServer.fresh returns, and the Terms and Privacy test builds
 * its expected page URLs from it.
 */
package com.cyvazo.capture.activity

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.amazonaws.regions.Regions
import com.cyvazo.capture.AppRun
import com.cyvazo.capture.activity.AccountSteps.app
import com.cyvazo.capture.activity.AccountSteps.assertAccountAwsAndFileFormats
import com.cyvazo.capture.activity.AccountSteps.nextStarted
import com.cyvazo.capture.activity.AccountSteps.opens
import com.cyvazo.capture.activity.AccountSteps.prefs
import com.cyvazo.capture.activity.AccountSteps.logOutOnServer
import com.cyvazo.capture.activity.AccountSteps.serverData
import com.cyvazo.capture.activity.AccountSteps.signIn
import com.cyvazo.capture.activity.AccountSteps.typeLogin
import com.cyvazo.capture.R
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.aws.AWSUtil
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Steps shared by StartJobsTest and AccountJobsTest (an object, so that names in this package do not collide). */
internal object AccountSteps {
    /**
     * A getter rather than a stored value, because AccountSteps is a singleton that outlives each
     * test. Each access returns the application Robolectric created for the current test, not one
     * cached from an earlier test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on every access for the same reason. signIn and the tests read the session and
     * user fields through it.
     */
    val prefs get() = MyPreferences.instance(app)

    /** Waits for the next activity the app starts and takes it off the queue. */
    fun nextStarted(): Intent {
        // Polls because the login reply arrives from a background request. Peeking leaves the
        // queue untouched until an intent is there, and the read below then removes it, so the
        // next call sees the activity started after this one.
        TestServer.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** A table of the stand-in server's in-memory data (stubs/server is compiled after the Kotlin tests). */
    @Suppress("UNCHECKED_CAST")
    fun serverData(table: String) = (Class.forName("stubs.server.StubServer").getDeclaredField("db")
            .apply { isAccessible = true }.get(null) as Map<String, Any>)[table] as MutableMap<String, Any>

    /**
     * Compares class names rather than classes, and passes the intent's text as the failure
     * message, so a wrong screen is reported along with the whole intent. An intent with a null
     * component fails as a mismatch.
     */
    fun Intent.opens(screen: Class<*>) = assertEquals(toString(), screen.name, component?.className)

    /** Signs in on the login screen as the launcher opens it; returns the session token. */
    fun signIn(user: String = "demo", password: String = "demo1234"): String {
        // Each call opens a new LoginActivity, so signIn can run twice in one test. The
        // change-password test does this after the password changes.
        val login = AppRun.start(Intent(app, LoginActivity::class.java))
        typeLogin(login, user, password)
        // The token is read only after the dashboard intent has been queued, so it comes from the
        // completed login and not from an earlier state.
        nextStarted().opens(DashBoardActivity::class.java)
        return prefs.userAuthToken
    }

    /** Ends the session on the server, as another device's logout would. */
    fun logOutOnServer(token: String) {
        // Posts the logout form with the given token straight to the server. The app's stored
        // token stays set, so the app's next request is answered as an invalid session.
        CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.userLogout,
                CommonApiConfig.requestBody.addFormDataPart("X-Auth-Token", token).build())
    }

    /** The account's AWS settings are in use and the server's file formats stored (wmv, wav and jpeg among them). */
    fun assertAccountAwsAndFileFormats() {
        // Compares the three AWS fields as one list so a failure shows all of them together. The
        // login test blanks the bucket and pool id before signing in, so matching values here must
        // have been written during that login.
        assertEquals(listOf("harbour-news-uploads", "eu-west-1:5b2e7c1a-4d3f-4a8e-9c6b-1f0e2d3c4b5a", Regions.EU_WEST_1),
                listOf(AWSUtil.BUCKET_NAME, AWSUtil.COGNITO_POOLID, AWSUtil.AWSRegion))
        // Polls until the png flag is true before reading the other format flags, so the assertion
        // runs only once the stored formats include png.
        TestServer.waitFor { prefs.png }
        assertEquals(listOf(true, true, true), listOf(prefs.WMV, prefs.WAV, prefs.jpeg))
    }

    /**
     * Sets both fields, then clicks sign-in, with no wait. Callers either read field errors
     * straight after or poll for the server's answer.
     */
    fun typeLogin(login: Activity, user: String, password: String) {
        login.findViewById<EditText>(R.id.editTextEmail).setText(user)
        login.findViewById<EditText>(R.id.editTextPassword).setText(password)
        login.findViewById<View>(R.id.btn_sign_in).performClick()
    }
}

/** Login, Terms and Privacy, forgot and change password, an invalid session. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * The port TestServer.fresh returned for this test; the web-view test builds its expected URLs
     * from it.
     */
    private var port = 0

    @Before
    fun setUp() {
        port = TestServer.fresh()
    }

    /**
     * Generic, so each call site names the view type it expects, as in view<EditText>(id).
     */
    private fun <T : View> Activity.view(id: Int) = findViewById<T>(id)

    /**
     * The error text on the field, or null when none is set. It is turned into a String so it
     * compares equal to getString results.
     */
    private fun error(a: Activity, id: Int) = a.view<EditText>(id).error?.toString()

    private fun changePassword(change: Activity, old: String, new: String, confirm: String) {
        for ((id, text) in listOf(R.id.editTextOldPassword to old, R.id.editTextNewPassword to new, R.id.editTextConfirmPassword to confirm))
            // Each field's error is cleared before typing, so an error read after the click comes
            // from this attempt and not from an earlier loop pass.
            change.view<EditText>(id).apply { setText(text); error = null }
        change.view<View>(R.id.btn_confirm).performClick()
    }

    private fun assertToggles(a: Activity, toggle: Int, field: Int) {
        // Seven characters, so a cursor kept at the end of the text reads 7 after each toggle.
        val f = a.view<EditText>(field).apply { setText("secret1") }
        val t = a.view<TextView>(toggle)
        // Masked while the password variation bit is set in the field's input type; the mask
        // ignores the other type bits.
        fun masked() = f.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0
        assertTrue(masked())
        t.performClick()
        // One click must unmask the text, relabel the toggle Hide, and leave the cursor at the end
        // of secret1.
        assertEquals(listOf(false, "Hide", 7), listOf(masked(), t.text.toString(), f.selectionEnd))
        t.performClick()
        // A second click must restore masking and the Show label, still with the cursor at 7.
        assertEquals(listOf(true, "Show", 7), listOf(masked(), t.text.toString(), f.selectionEnd))
    }

    @Test
    fun loginStoresSessionUserFeaturesLicenceAndAwsThenOpensDashboard() {
        // Blanked so that the values assertAccountAwsAndFileFormats finds can only have been
        // written during this login.
        AWSUtil.BUCKET_NAME = ""
        AWSUtil.COGNITO_POOLID = ""
        val token = signIn("field", "field1234")
        // The returned token must be a key in the server's sessions table, so the stored token is
        // the one the server issued.
        assertTrue(serverData("sessions").containsKey(token))
        assertEquals(listOf("102", "field", "Femi Okoro", "Okoro", "+15550101"),
                listOf(prefs.userId, prefs.userUserName, prefs.userFirstName, prefs.userLastName, prefs.userMobileNumber))
        // Six flags in one list, so a failure shows them all; notificationStatus is the only one
        // expected false for this user.
        assertEquals(listOf(true, true, true, true, false, true), listOf(prefs.enableUpload, prefs.enableRTMP,
                prefs.enableBroadCast, prefs.enableTracking, prefs.notificationStatus, prefs.licenseAboutToExpire))
        // Only checks that the expiry lies in the future, so the test does not depend on the day
        // it runs.
        assertTrue(prefs.expiresOn > System.currentTimeMillis())
        assertAccountAwsAndFileFormats()
    }

    @Test
    fun loginFieldChecksAndServerErrorsLandOnTheirFields() {
        val login = AppRun.start(Intent(app, LoginActivity::class.java))
        val email = R.id.editTextEmail
        val password = R.id.editTextPassword
        // Each case pairs a username and password with the field expected to carry the error and
        // the string it must show. The cases are an empty or 26-character username, and an empty,
        // 5-character or 17-character password.
        for ((input, expected) in listOf(
                Pair("", "demo1234") to (email to R.string.Enter_Username),
                Pair("u".repeat(26), "demo1234") to (email to R.string.Username_requires),
                Pair("demo", "") to (password to R.string.PasswordEmpty),
                Pair("demo", "12345") to (password to R.string.passwordErrorText),
                Pair("demo", "12345678901234567") to (password to R.string.passwordErrorText))) {
            typeLogin(login, input.first, input.second)
            // No wait here: these errors must already be set when the click returns.
            assertEquals(login.getString(expected.second), error(login, expected.first))
        }
        // Server errors arrive later, so this polls until the reply lands on the matching field:
        // an unknown user on the username field, a wrong password on the password field.
        typeLogin(login, "nobody", "demo1234")
        TestServer.waitFor { error(login, email) == "Account doesn't exist" }
        typeLogin(login, "demo", "wrong-pass")
        TestServer.waitFor { error(login, password) == "Password is incorrect" }
        // None of the failed attempts may start a screen or leave a token stored.
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertEquals("", prefs.userAuthToken)
    }

    @Test
    fun showHideTogglesMaskingOnLoginAndChangePassword() {
        assertToggles(AppRun.start(Intent(app, LoginActivity::class.java)), R.id.textView_show, R.id.editTextPassword)
        // The change screen has three password fields, each with its own toggle, and each pair is
        // checked on its own.
        val change = AppRun.start(Intent(app, ChangePasswordActivity::class.java))
        assertToggles(change, R.id.textView_old_password, R.id.editTextOldPassword)
        assertToggles(change, R.id.textView_new_password, R.id.editTextNewPassword)
        assertToggles(change, R.id.textView_confirm_password, R.id.editTextConfirmPassword)
    }

    @Test
    fun termsAndPrivacyLinksOpenTheirPagesInWebViews() {
        val login = AppRun.start(Intent(app, LoginActivity::class.java))
        // Each row holds the link to click, the screen it must open, that screen's web view id and
        // the page path. The row list mixes types, hence the casts below.
        for ((link, screen, web, page) in listOf(
                listOf(R.id.textView_terms_condition, TermConditionWebViewActivity::class.java, R.id.webView_terms_condition, "terms-and-conditions"),
                listOf(R.id.textView_privacy_policy, PrivacyPolicyWebViewActivity::class.java, R.id.webView_privacy_policy, "privacy-policy"))) {
            login.view<View>(link as Int).performClick()
            // Consumes the queued intent after checking its target, so the second pass sees only
            // the intent from its own click.
            val intent = nextStarted().apply { opens(screen as Class<*>) }
            val webView = AppRun.start(intent).view<WebView>(web as Int)
            // Built from the port setUp received, so the page must come from this test's server on
            // the loopback address.
            assertEquals("http://127.0.0.1:$port/$page", shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun forgotPasswordSendsRequestToastsAndGoesBack() {
        // Only the link is clicked on the login screen; the intent it queues is then launched
        // through AppRun to get a live ForgotPasswordActivity.
        AppRun.start(Intent(app, LoginActivity::class.java)).view<View>(R.id.textView_forgot_password).performClick()
        val forgot = AppRun.start(nextStarted().apply { opens(ForgotPasswordActivity::class.java) })
        // This field id comes from the com.cyvazo.reporter R class, not from com.cyvazo.capture.R.
        forgot.view<EditText>(com.cyvazo.reporter.R.id.editTextUserName).setText("demo")
        forgot.view<View>(R.id.btn_confirm).performClick()
        // The screen finishing marks a successful request; the toast is read only after that.
        TestServer.waitFor { forgot.isFinishing }
        assertEquals("We have sent password to your email id", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgotPasswordShowsLocalAndServerErrors() {
        val forgot = AppRun.start(Intent(app, ForgotPasswordActivity::class.java))
        val user = com.cyvazo.reporter.R.id.editTextUserName
        // With the username empty, the click must set the local error at once, with no request.
        forgot.view<View>(R.id.btn_confirm).performClick()
        assertEquals(forgot.getString(R.string.Enter_Username), error(forgot, user))
        forgot.view<EditText>(user).setText("nobody")
        forgot.view<View>(R.id.btn_confirm).performClick()
        // The server's unknown-user reply lands on the same field, and the screen must stay open.
        TestServer.waitFor { error(forgot, user) == "Account doesn't exist" }
        assertFalse(forgot.isFinishing)
    }

    @Test
    fun changePasswordChangesItOnTheServerThenOpensLogin() {
        // Signs in as demo first, so the change request carries a valid session.
        signIn()
        val change = AppRun.start(Intent(app, ChangePasswordActivity::class.java))
        // demo1234 is signIn's default password, so the server's old-password check passes.
        changePassword(change, "demo1234", "harbour99", "harbour99")
        nextStarted().opens(LoginActivity::class.java)
        assertEquals("Your password has been reset", ShadowToast.getTextOfLatestToast())
        assertTrue(change.isFinishing)
        // A successful change also clears the stored token.
        assertEquals("", prefs.userAuthToken)
        // Signing in again with the new password shows the server kept it.
        assertTrue(signIn("demo", "harbour99").isNotEmpty())
    }

    @Test
    fun changePasswordLocalChecksThenServerErrorInTheBanner() {
        signIn()
        val change = AppRun.start(Intent(app, ChangePasswordActivity::class.java))
        val (old, new, confirm) = listOf(R.id.editTextOldPassword, R.id.editTextNewPassword, R.id.editTextConfirmPassword)
        // Cases in the order they are written: empty old password, a 3-character new one, new
        // equal to old, a 3-character confirmation, and a confirmation differing from the new
        // password. Each case names the field that must show the error and the string it must
        // show.
        for ((input, expected) in listOf(
                listOf("", "harbour99", "harbour99") to (old to R.string.PasswordEmpty_old),
                listOf("demo1234", "abc", "abc") to (new to R.string.passwordErrorText),
                listOf("demo1234", "demo1234", "demo1234") to (new to R.string.Confirm_new_Password_old_compare),
                listOf("demo1234", "harbour99", "abc") to (confirm to R.string.passwordErrorText),
                listOf("demo1234", "harbour99", "harbour98") to (confirm to R.string.Confirm_new_Password_compare))) {
            changePassword(change, input[0], input[1], input[2])
            assertEquals(change.getString(expected.second), error(change, expected.first))
        }
        // Server errors on this screen appear in this banner, not on a field.
        val banner = change.view<TextView>(R.id.textView_errorMessage)
        changePassword(change, "wrong-old", "harbour99", "harbour99")
        // Requires the banner to be shown and to hold the server's message.
        TestServer.waitFor { banner.isShown && banner.text.toString() == "Old password is incorrect" }
        // A refused change must not start any screen.
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun sessionInvalidAnswerClearsSessionAndOpensLogin() {
        // Ends the session on the server right after signing in, so the app still holds a token
        // the server no longer accepts.
        logOutOnServer(signIn())
        val change = AppRun.start(Intent(app, ChangePasswordActivity::class.java))
        // The change request is just a call that carries the session, and it is answered as an
        // invalid session.
        changePassword(change, "demo1234", "harbour99", "harbour99")
        nextStarted().opens(LoginActivity::class.java)
        assertEquals("Your session has expired, please log in again", ShadowToast.getTextOfLatestToast())
        // Both the token and the user id must be cleared.
        assertEquals(listOf("", ""), listOf(prefs.userAuthToken, prefs.userId))
    }
}
