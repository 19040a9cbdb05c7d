/*
 * Shared helpers for the app: URL builders under a host read from a system property, and blocking
 * OkHttp GET and POST wrappers that return the response body text, or "-1" when the call throws
 * what they catch. It also holds form validators that return a localized message or an empty
 * string, time and duration formatters, JSON-to-bean parsers, file-type checks, and AES decryption
 * of configuration keys into MyPreferences. The helpers that use the shared builder and client
 * send the X-Auth-Token header that getInstance sets, and that header stays in the builder across
 * calls. Every request runs synchronously on the calling thread, so callers must keep them off the
 * Android main thread.
 */
package com.cyvazo.capture.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.location.Geocoder
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap

import com.cyvazo.capture.R
import com.cyvazo.capture.bean.VideoBean
import com.cyvazo.capture.bean.VideoBeanN
import com.squareup.okhttp.MultipartBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * The lint suppression covers the SimpleDateFormat patterns below that are built without an
 * explicit Locale, so month and weekday names and AM/PM markers follow the device's default
 * locale.
 */
@SuppressLint("SimpleDateFormat")
object CommonApiConfig {

    /**
     * These are mutable, so other code can reassign the RTMP endpoint and stream name at runtime;
     * every reader sees the latest assignment.
     */
    var SERVER_URL: String = "rtmp://example.org/live"
    var STREAM_NAME: String = "stream"

    /**
     * getNanoCosmoKeyDecrypt replaces this value when it decrypts a non-empty result that is not
     * "null".
     */
    var NANOSTREAM_LICENSE: String = "NANOSTREAM_LICENSE_PLACEHOLDER"

    /**
     * Renders the full month name, the 24-hour time, then the AM/PM marker, as in "April |
     * 14:30PM". SimpleDateFormat keeps mutable state, and convertDateMonth shares these instances
     * without locking, so call it from one thread at a time.
     */
    private val utcFormatsMonths = SimpleDateFormat("MMMM | HH:mma")
    private val utcFormatsDate = SimpleDateFormat("dd")
    /**
     * A default-locale date-time style, used by convertDateMonth to round-trip a Date through
     * text.
     */
    private val utcFormat: DateFormat = SimpleDateFormat.getDateTimeInstance()
    /**
     * Each call returns a new builder set to multipart/form-data, so parts added by one caller
     * never leak into another request.
     */
    fun getRequestBody(): MultipartBuilder {
        return MultipartBuilder().type(MultipartBuilder.FORM)!!
    }

    /**
     * These tags are returned by getUploadType to label which kind of media a path holds.
     */
    fun UPLOAD_THUMBNAIL(): String {
        return "UPLOAD_THUMBNAIL"
    }

    fun UPLOAD_AUDIO(): String {
        return "UPLOAD_AUDIO"
    }


    fun UPLOAD_VIDEO(): String {
        return "UPLOAD_VIDEO"
    }

    /**
     * Fixed English messages for the UI; getNetworkDown exposes the network one to callers inside
     * the module.
     */
    const val tryAgainLater: String = "Please try again later"
    val networkDown: String = "Please check your internet settings"

    internal fun getNetworkDown(): String {
        return networkDown
    }

    /**
     * The JVM system property overrides the default link whenever it is set; the property is read
     * again on every call.
     */
    fun getPrivacyPolicyUrl() = System.getProperty("cyvazo.privacy.url", "https://www.company.example/privacy-policy")

    fun getTermsConditionUrl() = System.getProperty("cyvazo.terms.url", "https://www.company.example/terms-and-conditions")

    fun getLocationAPI() = System.getProperty("cyvazo.geo.url", "http://geo.cdn.example/auth/v1/serviceinfo")

    /**
     * Each endpoint function builds its URL from the current host on every call, so a change to
     * the cyvazo.api.host property takes effect on the next request without a restart.
     */
    fun getUserAuth() = "$host/user/logIn"

    /**
     * The URL ends at "videoType=", so the caller must append the type value.
     */
    fun getMyBroadCast() = "$host/myBroadcasts?videoType="

    fun isSessionValid() = "$host/user/isSessionValid"

    fun getUserLogout() = "$host/user/logout"

    fun getSupportedFileFormats() = "$host/getSupportedFileFormats"

    fun startBroadCast() = "$host/broadcasts/start"

    fun stopBroadCast() = "$host/broadcasts/stop"

    fun setProfilePic() = "$host/user/setProfilePic"

    fun getRtMpUrl() = "$host/user/rtmpUrl"
    fun CONFIG_API() = "$host/config/keys"

    /**
     * The caller appends the installed version after "existingVersion=".
     */
    fun VERSION_API() = "$host/broadcasters/app/version?OStype=AND&existingVersion="
    fun reSetRtMpUrl() = "$host/user/resetStreamKey"

    fun forgotPassword() = "$host/user/forgotPassword"

    fun changePassword() = "$host/user/changePassword"

    fun searchMyBroadcasts() = "$host/searchMyBroadcasts?videoType="

    /**
     * The URL ends with "?", so the caller appends the query parameters.
     */
    fun getNotifications() = "$host/location/getNotifications?"

    fun updateNotificationStatus() = "$host/location/updateNotification"

    fun editNotificationStatus() = "$host/user/editUserDetails"

    /**
     * The caller appends the latitude value and any further parameters after "lat=".
     */
    fun nearBy() = "$host/location/updateUserLocation?lat="

    fun getServerTime() = "$host/server/time"

    /**
     * The getter reads the property on each access instead of caching it, which is what lets the
     * endpoint functions above follow runtime changes.
     */
    private val host: String get() = System.getProperty("cyvazo.api.host", "https://api.company.example/api/v1")


    // Callers read these as properties; the getX() forms stay for the others.
    val requestBody: MultipartBuilder @JvmName("requestBodyProperty") get() = getRequestBody()
    val locationAPI: String @JvmName("locationAPIProperty") get() = getLocationAPI()
    val userAuth: String @JvmName("userAuthProperty") get() = getUserAuth()
    val supportedFileFormats: String @JvmName("supportedFileFormatsProperty") get() = getSupportedFileFormats()
    val userLogout: String @JvmName("userLogoutProperty") get() = getUserLogout()
    val privacyPolicyUrl: String @JvmName("privacyPolicyUrlProperty") get() = getPrivacyPolicyUrl()
    val termsConditionUrl: String @JvmName("termsConditionUrlProperty") get() = getTermsConditionUrl()
    val myBroadCast: String @JvmName("myBroadCastProperty") get() = getMyBroadCast()
    val rtMpUrl: String @JvmName("rtMpUrlProperty") get() = getRtMpUrl()

    /**
     * A single builder and client shared by getInstance and most request helpers. Request.Builder
     * keeps its headers, method, URL and body between build() calls, so the token header set once
     * in getInstance is sent on every request built from it.
     */
    private val builder = Request.Builder()
    private val client = OkHttpClient()
    /**
     * This is set to the object itself and serves only as the marker that getInstance has already
     * run.
     */
    private var commonApiConfig: CommonApiConfig? = null


    /**
     * Configures the shared client and sets the token header only on the first call, or whenever
     * shouldCreate is true; otherwise nothing changes. Because header() replaces any earlier
     * value, a later call with shouldCreate=true switches the token, while getInstance("b", false)
     * after getInstance("a", false) keeps "a". It returns the same object either way.
     */
    fun getInstance(authKey: String, shouldCreate: Boolean): CommonApiConfig {
        if (commonApiConfig == null || shouldCreate) {
            commonApiConfig = this
            client.setConnectTimeout(30000, TimeUnit.SECONDS)
            client.setReadTimeout(30000, TimeUnit.SECONDS)
            // Prefixing "" turns the key into a new String before it becomes the header value.
            builder.header("X-Auth-Token", "" + authKey)
        }
        return commonApiConfig as CommonApiConfig
    }

    /**
     * Sends a blocking GET through the shared builder and client, so the request carries the token
     * from getInstance. It returns the body text, or "-1" on IOException, so callers must check
     * for "-1" before parsing the result as JSON.
     */
    fun getResFromUrlOkHttpGet(url: String): String {
        var responseMessage: String
        // Calling get() sets the shared builder back to GET with no body, which matters after a
        // POST helper has left it in POST mode.
        val request = builder.get().url(url).build()
        try {
            val response = client.newCall(request).execute()
            responseMessage = response.body().string()
        } catch (e: IOException) {
            responseMessage = "-1"
        }

        return responseMessage
    }

    /**
     * A fresh client and builder are used here, so only the authKey passed in is sent as the
     * token, and the shared builder and client are left untouched.
     */
    fun getResFromUrlOkHttpGetHeader(url: String, authKey: String): String {
        var responseMessage: String
        val client = OkHttpClient()
        val builder = Request.Builder()
        // header() sets the token, replacing any existing one, while addHeader() appends the
        // content-type entry.
        builder.header("X-Auth-Token", "" + authKey).addHeader("content-type", "application/x-www-form-urlencoded")
        val request = builder.get().url(url).build()
        try {
            val response = client.newCall(request).execute()
            responseMessage = response.body().string()
        } catch (e: IOException) {
            responseMessage = "-1"
        }

        return responseMessage
    }

    /**
     * Works the same as getResFromUrlOkHttpGet, including the shared token header, but reapplies
     * the timeouts to the shared client before executing and prints the stack trace on failure.
     */
    fun getResFromUrlOkHttpGetWithOut(url: String): String {
        var responseMessage: String
        val request = builder.get().url(url).build()
        client.setConnectTimeout(30000, TimeUnit.SECONDS)
        client.setReadTimeout(30000, TimeUnit.SECONDS)

        try {
            val response = client.newCall(request).execute()
            responseMessage = response.body().string()
        } catch (e: IOException) {
            e.printStackTrace()
            responseMessage = "-1"
        }

        return responseMessage
    }


    /**
     * The request comes from a new builder, so no token header is sent. It runs on the local
     * client, which keeps OkHttp's default timeouts, while the two timeout calls change only the
     * shared client.
     */
    fun getResFromUrlOkHttpGetWithOutWithHost(url: String): String {
        var responseMessage: String
        val client = OkHttpClient()
        CommonApiConfig.client.setConnectTimeout(30000, TimeUnit.SECONDS)
        CommonApiConfig.client.setReadTimeout(30000, TimeUnit.SECONDS)

        val builder = Request.Builder()
        val request = builder.get().url(url).build()
        try {
            val response = client.newCall(request).execute()
            responseMessage = response.body().string()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("TAG", "erorr: " + e.message)
            responseMessage = "-1"
        }

        return responseMessage
    }

    /**
     * Sends a POST through the shared builder, which leaves the builder in POST mode with this
     * body until a later get() resets it. Any Exception, not only IOException, yields "-1". The
     * body is read fully and then closed before it is returned.
     */
    fun getResFromUrlOkHttpPost(url: String, requestBody: RequestBody): String {
        var responseC: String
        val request = builder.url(url).post(requestBody).build()
        try {
            val response = client.newCall(request).execute()
            val responseString = response.body().string()
            response.body().close()

            return responseString
        } catch (ex: Exception) {
            Log.e("TAG", "error" + ex.message)
            responseC = "-1"
        }

        return responseC
    }


    /**
     * Returns true whenever the system reports any active network, even if that network cannot
     * reach the internet. Reading activeNetworkInfo requires the ACCESS_NETWORK_STATE permission.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        return (context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo != null
    }

    /**
     * Returns an empty string when the password is acceptable, otherwise a localized message.
     * Lengths from 6 to 16 inclusive pass, so a 5-character password returns passwordErrorText and
     * a 16-character one returns "".
     */
    fun validPassword(context: Context, pwd: String): String {
        var message = ""
        if (pwd == "") {
            message = context.getResources().getString(R.string.PasswordEmpty)

        } else if (pwd.length < 6 || pwd.length > 16) {
            message = context.getResources().getString(R.string.passwordErrorText)

        }
        return message
    }

    /**
     * Applies the same length rule as validPassword; only the message for empty input differs.
     */
    fun validPasswordOld(context: Context, pwd: String): String {
        var message = ""
        if (pwd == "") {
            message = context.getResources().getString(R.string.PasswordEmpty_old)

        } else if (pwd.length < 6 || pwd.length > 16) {
            message = context.getResources().getString(R.string.passwordErrorText)

        }
        return message
    }

    /**
     * Empty input returns Enter_Username, and more than 25 characters returns Username_requires. A
     * name of exactly 25 characters returns "".
     */
    fun validUserName(context: Context, userName: String): String {
        var message = ""
        if (userName == "") {
            message = context.getResources().getString(R.string.Enter_Username)

        } else if (userName == "") {
            message = context.getResources().getString(R.string.Enter_Username)
        } else if (userName.length > 25) {
            message = context.getResources().getString(R.string.Username_requires)

        }
        return message
    }

    /**
     * If either field is empty, this returns the Enter_Username message. The strings are compared
     * exactly and case-sensitively, so "Abc123" and "abc123" produce the mismatch message.
     */
    fun comparePassword(context: Context, newPassword: String, confirmPassword: String): String {
        var message = ""
        if (newPassword == "") {
            message = context.getResources().getString(R.string.Enter_Username)

        } else if (confirmPassword == "") {
            message = context.getResources().getString(R.string.Enter_Username)
        } else if (newPassword != confirmPassword) {
            message = context.getResources().getString(R.string.Confirm_new_Password_compare)

        }
        return message
    }

    /**
     * If either field is empty, this returns the Old_Password message. An exact match between old
     * and new returns the "must differ" message, and any difference returns "".
     */
    fun compareOldNewPassword(context: Context, oldPassword: String, newPassword: String): String {
        var message = ""
        if (oldPassword == "") {
            message = context.getResources().getString(R.string.Old_Password)

        } else if (newPassword == "") {
            message = context.getResources().getString(R.string.Old_Password)
        } else if (oldPassword == newPassword) {
            message = context.getResources().getString(R.string.Confirm_new_Password_old_compare)

        }
        return message
    }


    /**
     * Using the system Resources means no Context is needed, and the result is scaled by the
     * horizontal physical dpi over 160. For example, with xdpi 320 and dp 10 it gives 320/160*10 =
     * 20 px.
     */
    @SuppressLint("InlinedApi")
    fun dpToPx(dp: Float): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        var px = displayMetrics.xdpi / 160 * dp
        px = Math.round(px).toFloat()
        return px.toInt()
    }

    /**
     * Each argument is normalised to milliseconds: values above 9,999,999,999 are taken as
     * milliseconds, and smaller ones are taken as seconds and multiplied by 1000. The absolute
     * difference is used, so the order of the arguments does not affect the result.
     */
    fun getDurationText(fromTimeInMillis: Long, toTimeInMillis: Long): String {
        var json_date_start_time: Double
        var json_date_end_time: Double
        var difference: Long = 0
        // Values of up to ten digits are taken as seconds and converted to milliseconds
        if (fromTimeInMillis > 9999999999.0)
            json_date_start_time = fromTimeInMillis.toDouble()
        else
            json_date_start_time = (fromTimeInMillis * 1000).toDouble()


        if (toTimeInMillis > 9999999999.0)
            json_date_end_time = (toTimeInMillis * 1).toDouble()
        else
            json_date_end_time = (toTimeInMillis * 1000).toDouble()


        difference = kotlin.math.abs(json_date_start_time - json_date_end_time).toLong()
        var seconds = difference / (1000)
        var hours = seconds / 3600
        seconds %= 3600
        var minutes = seconds / 60
        seconds %= 60;

        // The hour field is omitted under one hour and zero-padded below 10, while minutes and
        // seconds always have two digits. For example, from 1000 to 4725 (both in seconds) gives
        // 3725 s, which is 1 h, 125 s, then 2 min 5 s, so the result is "01:02:05"; a 65 s span
        // gives "01:05".
        return (if (hours > 9) hours.toString() + ":" else if (hours in 1..9) "0$hours:" else "") + (if (minutes < 10) "0$minutes" else minutes) + ":" + if (seconds < 10) "0$seconds" else seconds
    }

    /**
     * Each field is read in its own try, so a missing or mistyped key leaves that bean field at
     * its default and the remaining fields are still read. The bean is returned even when every
     * lookup fails.
     */
    fun getParseMyBroadCastData(jsonObject: JSONObject): VideoBean {
        val livebean = VideoBean()

        try {
            try {
                // isAlive decides which URL and thumbnail keys are read. If isAlive is missing,
                // the JSONException skips the whole URL and thumbnail block.
                livebean.isLive = jsonObject.getBoolean("isAlive")

                if (livebean.isLive) {
                    try {
                        livebean.playBackURL = jsonObject.getString("livePlaybackUrl")
                    } catch (e: Exception) {

                    }

                    try {
                        livebean.imagePath = jsonObject.getString("liveThumbnail")
                    } catch (e: Exception) {

                    }

                } else {
                    // For broadcasts that are not live, the recorded playbackUrl and thumbnail are
                    // preferred, and the live keys serve as fallbacks when those are absent.
                    try {
                        livebean.playBackURL = jsonObject.getString("playbackUrl")
                    } catch (e: Exception) {
                        try {
                            livebean.playBackURL = jsonObject.getString("livePlaybackUrl")
                        } catch (e: Exception) {

                        }
                    }

                    try {
                        livebean.imagePath = jsonObject.getString("thumbnail")
                    } catch (e: Exception) {
                        try {
                            livebean.imagePath = jsonObject.getString("liveThumbnail")
                        } catch (e: Exception) {

                        }
                    }
                }
            } catch (e: JSONException) {

            }

            try {
                livebean.title = jsonObject.getString("title")
            } catch (e: JSONException) {

            }

            try {
                livebean.description = jsonObject.getString("description")
            } catch (e: JSONException) {

            }


            try {
                // eventId takes "id" as text, while broadcast_id below reads the same key as a
                // long, so a non-numeric id fills eventId but leaves broadcast_id unset.
                livebean.eventId = jsonObject.getString("id")
            } catch (e: JSONException) {

            }

            try {
                livebean.videoType = jsonObject.getString("videoType")
            } catch (e: JSONException) {

            }

            try {
                livebean.startTime = jsonObject.getLong("startTime")
            } catch (e: JSONException) {

            }

            try {
                livebean.endTime = jsonObject.getLong("endTime")
            } catch (e: JSONException) {

            }



            try {

                run {
                    // city and countryName share one try, so a missing location object or city key
                    // also skips countryName.
                    val location = jsonObject.getJSONObject("location")

                    livebean.city = location.getString("city")

                    livebean.countryName = location.getString("countryName")

                }

            } catch (e: Exception) {
            }

            try {
                livebean.broadcast_id = jsonObject.getLong("id").toString()
            } catch (e: JSONException) {

            }

            try {
                livebean.userId = jsonObject.getLong("userId").toString()
            } catch (e: JSONException) {

            }


            // streamName has its own try, but a missing miscellaneous object jumps to the outer
            // catch, which leaves resolution and bitrate at their bean defaults rather than "".
            try {
                try {
                    livebean.streamName = jsonObject.getString("streamName")
                } catch (e: JSONException) {

                }

                run {
                    val miscellaneous = jsonObject.getJSONObject("miscellaneous")
                    try {

                        // When the miscellaneous object exists, an absent or unreadable key sets
                        // the field to "" explicitly.
                        if (miscellaneous.has("resolution"))
                            livebean.resolution = miscellaneous.getString("resolution")
                        else
                            livebean.resolution = ""


                    } catch (er: JSONException) {
                        livebean.resolution = ""
                    }
                    try {
                        if (miscellaneous.has("bitrate"))
                            livebean.bitrate = miscellaneous.getString("bitrate")
                        else
                            livebean.bitrate = ""
                    } catch (er: JSONException) {
                        livebean.bitrate = ""
                    }

                }

            } catch (e: Exception) {

            }

            try {
                livebean.updatedTime = jsonObject.getLong("updatedTime")
            } catch (e: Exception) {

            }

        } catch (e: Exception) {

        }



        // countryCode is read again from location outside the main try, so it does not depend on
        // the city and countryName lookups succeeding.
        try {
            livebean.countryCode = jsonObject.getJSONObject("location").getString("countryCode")
        } catch (ex: JSONException) {
        }



        return livebean
    }

    /**
     * Format:: Scheduled on 20th April | 14:30PM
     */
    fun convertDateMonth(dateInMilliseconds: Long): String {

        // Formats the millis with the default date-time style and parses that text back; the
        // parsed Date keeps only the precision that style prints. The suffix is always "th", so
        // day 1 renders as "01th". On ParseException the placeholder text is returned.
        var finalDate = "Scheduled on Unknown Date"
        val dateFormat = SimpleDateFormat.getDateTimeInstance()
        try {
            // Date(x).time equals x, so times is just the input millis.
            val times =
                    Date(dateInMilliseconds).time
            val d = Date(times)
            val date = dateFormat.parse(utcFormat.format(d))
            finalDate = "Scheduled on " + utcFormatsDate.format(date) + "th " + utcFormatsMonths.format(date)

        } catch (ex: ParseException) {


        }

        return finalDate
    }

    /**
     * The difference is taken between the calendar's epoch millis and startTime, and each unit is
     * found by truncating integer division. The first unit below its threshold picks the label.
     * For example, 10 days gives weeks 1 and months 0, so "1 w ago". A startTime in the future
     * makes diffSeconds negative, which gives "one sec ago".
     */
    fun getDurationOptimized(startTime: Long, mCalendar: Calendar): String {
        val milliesCurrent = mCalendar.timeInMillis
        val timeDifferenceMilliseconds = milliesCurrent - startTime
        val diffSeconds = timeDifferenceMilliseconds / 1000
        val diffMinutes_opt = diffSeconds / 60
        val diffHours_opt = diffMinutes_opt / 60
        val diffDays_opt = diffHours_opt / 24
        val diffWeeks_opt = diffDays_opt / 7
        // 30.41666666 days is 365/12, the average month length; the double result is truncated to
        // a whole number of months.
        val diffMonths_opt = (diffDays_opt / 30.41666666).toLong()
        val diffYears_opt = diffDays_opt / 365
        return if (diffSeconds < 1) {
            "one sec ago"
        } else if (diffMinutes_opt < 1) {
            java.lang.String.valueOf(diffSeconds) + " s ago"
        } else if (diffHours_opt < 1) {
            java.lang.String.valueOf(diffMinutes_opt) + " m ago"
        } else if (diffDays_opt < 1) {
            java.lang.String.valueOf(diffHours_opt) + " h ago"
        } else if (diffWeeks_opt < 1) {
            java.lang.String.valueOf(diffDays_opt) + " d ago"
        } else if (diffMonths_opt < 1) {
            java.lang.String.valueOf(diffWeeks_opt) + " w ago"
        } else if (diffMonths_opt < 12) {
            java.lang.String.valueOf(diffMonths_opt) + " month ago"
        } else {
            java.lang.String.valueOf(diffYears_opt) + " y ago"
        }
    }

    /**
     * Follows the same ladder as getDurationOptimized, with longer labels, measured against the
     * current time. The GMT zone does not affect timeInMillis, which is always epoch-based. For
     * example, 90 minutes gives diffHours 1 and diffDays 0, so "1 hour(s) ago".
     */
    fun getDuration(startTime: Long): String {
        val mCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"))
        val milliesCurrent = mCalendar.timeInMillis
        val timeDifferenceMilliseconds = milliesCurrent - startTime
        val diffSeconds = timeDifferenceMilliseconds / 1000
        val diffMinutes = timeDifferenceMilliseconds / (60 * 1000)
        val diffHours = timeDifferenceMilliseconds / (60 * 60 * 1000)
        val diffDays = timeDifferenceMilliseconds / (24 * 60 * 60 * 1000)
        val diffWeeks = timeDifferenceMilliseconds / (7 * 24 * 60 * 60 * 1000)

        val diffMonths = (timeDifferenceMilliseconds / (30.41666666 * 24 * 60 * 60 * 1000)).toLong()
        // The 365L keeps the product in Long, because 31,536,000,000 ms would overflow Int. The
        // week divisor, 604,800,000, still fits in Int.
        val diffYears = timeDifferenceMilliseconds / (365L * 24 * 60 * 60 * 1000)
        return if (diffSeconds < 1) {
            "one sec ago"
        } else if (diffMinutes < 1) {
            java.lang.String.valueOf(diffSeconds) + " second(s) ago"
        } else if (diffHours < 1) {
            java.lang.String.valueOf(diffMinutes) + " minute(s) ago"
        } else if (diffDays < 1) {
            java.lang.String.valueOf(diffHours) + " hour(s) ago"
        } else if (diffWeeks < 1) {
            java.lang.String.valueOf(diffDays) + " day(s) ago"
        } else if (diffMonths < 1) {
            java.lang.String.valueOf(diffWeeks) + " week(s) ago"
        } else if (diffMonths < 12) {
            java.lang.String.valueOf(diffMonths) + " month(s) ago"
        } else {
            java.lang.String.valueOf(diffYears) + " year(s) ago"
        }
    }


    //get the temp file from gallery into our app folder for image showing and transfer
    fun saveTempFile(fileName: String, context: Context, uri: Uri): File {
        // Copies the content at uri into DCIM/Reporter/fileName in public external storage,
        // creating the folder if needed and overwriting any existing file. Data is copied in 4 KB
        // chunks until read returns -1. Close errors in finally are ignored, so only copy failures
        // reach the caller.
        val resolver = context.contentResolver
        var mFile: File? = null
        var `in`: InputStream? = null
        var out: FileOutputStream? = null

        try {
            `in` = resolver.openInputStream(uri)
            val path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val subDir = File(path, "Reporter")
            if (!subDir.exists())
                subDir.mkdirs()
            mFile = File(subDir, fileName)
            out = FileOutputStream(mFile, false)

            val buffer = ByteArray(1024 * 4)
            var read = `in`!!.read(buffer)
            while (read != -1) {
                out.write(buffer, 0, read)
                read = `in`.read(buffer)
            }
        } catch (e: IOException) {
            // The partial file is deleted before rethrowing, so a failed copy leaves no truncated
            // file behind.
            mFile?.delete()
            throw e
        } finally {
            if (`in` != null)
                try {
                    `in`!!.close()
                } catch (e: IOException) {
                }

            if (out != null)
                try {
                    out.flush()
                    out.close()
                } catch (e: IOException) {
                }

        }
        return mFile!!
    }

    /**
     * The check uses only the text after the last dot, ignoring case, and the file need not exist.
     * A name with no dot has an empty extension and returns false.
     */
    fun isImageSupported(mCurrentPhotoPath: String): Boolean {
        val file = File(mCurrentPhotoPath)
        val extension = file.extension
        if (extension.equals("jpeg", ignoreCase = true) || extension.equals("jpg", ignoreCase = true) || extension.equals("png", ignoreCase = true) || extension.equals("gif", ignoreCase = true))
            return true
        else
            return false
    }

    fun isVideoSupported(mCurrentPhotoPath: String): Boolean {
        val file = File(mCurrentPhotoPath)
        val extension = file.extension
        // MP4 is in both the video and audio lists, but callers check video first, so an .mp4 path
        // is treated as video.
        if (extension.equals("AVI", ignoreCase = true) || extension.equals("FLV", ignoreCase = true) || extension.equals("WMV", ignoreCase = true) || extension.equals("MOV", ignoreCase = true) || extension.equals("MP4", ignoreCase = true))
            return true
        else
            return false
    }

    fun isAudioSupported(mCurrentPhotoPath: String): Boolean {
        val file = File(mCurrentPhotoPath)
        val extension = file.extension
        if (extension.equals("MP3", ignoreCase = true) || extension.equals("WMA", ignoreCase = true) || extension.equals("WAV", ignoreCase = true) || extension.equals("MP4", ignoreCase = true)
                || extension.equals("AIFF", ignoreCase = true) || extension.equals("OGG", ignoreCase = true)
        )
            return true
        else
            return false
    }


    /**
     * Returns null when the URL's extension has no MIME mapping on the device.
     */
    fun getMimeType(fileUrl: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Each field is read independently, so a missing key leaves that field at its default. A null
     * argument makes every lookup throw inside its try, and the method returns an empty
     * VideoBeanN.
     */
    fun parseJsonIncident(jsonObject: JSONObject?): VideoBeanN {
        val incident = VideoBeanN()
        try {
            incident.updatedAt_incident = jsonObject!!.getLong("updatedAt")
        } catch (e: Exception) {
        }

        try {
            incident.location_incident = jsonObject!!.getString("location")
        } catch (e: Exception) {
        }

        try {
            incident.adminId_incident = jsonObject!!.getInt("adminId")
        } catch (e: Exception) {
        }

        try {
            incident.accountId_incident = jsonObject!!.getInt("accountId")
        } catch (e: Exception) {
        }

        try {
            incident.id_incident = jsonObject!!.getInt("id")
        } catch (e: Exception) {
        }

        try {
            incident.incidentTime_incident = jsonObject!!.getLong("incidentTime")
        } catch (e: Exception) {
        }

        try {
            incident.createdAt_incident = jsonObject!!.getLong("createdAt")
        } catch (e: Exception) {
        }

        try {
            incident.lon_incident = jsonObject!!.getDouble("lon")
        } catch (e: Exception) {
        }

        try {
            incident.title_incident = jsonObject!!.getString("title")
        } catch (e: Exception) {
        }

        try {
            incident.lat_incident = jsonObject!!.getDouble("lat")
        } catch (e: Exception) {
        }

        return incident
    }

    /**
     * An empty string means the file is acceptable. The message starts as "File size is large", so
     * any exception leaves that result. The limit is file.length()/1024 above 1,000,000 KiB; for
     * example, a 500,000,000-byte file is 488,281 KiB and passes on to the type checks. A missing
     * file has length 0 and is judged only by its extension.
     */
    fun TestFileSizeAndFileSupported(mCurrentPhotoPath: String): String {

        var message = "File size is large"
        try {

            val file = File(mCurrentPhotoPath)

            if (Integer.parseInt((file.length() / 1024).toString()) > 1000000) {
                message = "File size is large";
            } else if (isImageSupported(mCurrentPhotoPath)) {
                message = ""
            } else if (isVideoSupported(mCurrentPhotoPath)) {
                message = ""
            } else if (isAudioSupported(mCurrentPhotoPath)) {
                message = ""
            } else {
                message = "File not supported"
            }
        } catch (e: Exception) {

        }
        return message

    }

    /**
     * Posts through the shared builder. header() replaces earlier values, so the session argument
     * overrides the token set by getInstance, and the builder keeps it for later requests. The
     * full response is logged, and any exception returns "-1".
     */
    fun postData(url: String, session: String, requestBody: RequestBody): String {
        var responseC: String

        val request = builder.url(url)
                .post(requestBody)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("X-Auth-Token", session)
                .build()
        try {
            val response = client.newCall(request).execute()
            responseC = response.body().string()

            Log.e("TAG", "responseString" + responseC)
        } catch (e: Exception) {
            Log.e("TAG", "error" + e.message)
            responseC = "-1"
        }

        return responseC
    }


    /**
     * Base64-decodes the input with the DEFAULT flag and AES-decrypts it, using the UTF-8 bytes of
     * aes_value as the key. Cipher.getInstance("AES") leaves the mode and padding to the
     * provider's defaults. Any failure is swallowed and leaves MyPreferences and
     * NANOSTREAM_LICENSE unchanged. A result is stored only if it is non-empty and not "null" in
     * any letter case.
     */
    @SuppressLint("GetInstance")
    fun getNanoCosmoKeyDecrypt(LanvaRelKey: String, myPreferences: MyPreferences, aes_value: String) {
        try {
            val ciper: Cipher?
            ciper = Cipher.getInstance("AES")

            if (ciper != null)
                ciper.init(Cipher.DECRYPT_MODE, SecretKeySpec(aes_value.toByteArray(Charsets.UTF_8), "AES"))

            val bytes2 = ciper.doFinal(Base64.decode(LanvaRelKey.toByteArray(Charsets.UTF_8), 0))
            val nKey = String(bytes2, Charsets.UTF_8)

            if (nKey != "" && !nKey.equals("null", ignoreCase = true)) {
                // doFinal returns the cipher to its initialised state, so this second pass over
                // the same input produces the same plaintext as nKey.
                val nBytes = ciper.doFinal(Base64.decode(LanvaRelKey.toByteArray(Charsets.UTF_8), 0))
                myPreferences.lanvaRelKey = String(nBytes, Charsets.UTF_8)
                NANOSTREAM_LICENSE = myPreferences.lanvaRelKey!!
            }


        } catch (ex: Exception) {

        }

    }


    /**
     * Uses the same decryption and acceptance rule as getNanoCosmoKeyDecrypt, but stores the
     * result only in MyPreferences.
     */
    fun getGoogleMapApiDecrypt(googleMapsAPIKey: String, myPreferences: MyPreferences, aes_value: String) {
        try {
            val ciper: Cipher?
            ciper = Cipher.getInstance("AES")

            if (ciper != null)
                ciper.init(Cipher.DECRYPT_MODE, SecretKeySpec(aes_value.toByteArray(Charsets.UTF_8), "AES"))

            val bytes2 = ciper.doFinal(Base64.decode(googleMapsAPIKey.toByteArray(Charsets.UTF_8), 0))
            val nKey = String(bytes2, Charsets.UTF_8)

            if (nKey != "" && !nKey.equals("null", ignoreCase = true)) {
                val nBytes = ciper.doFinal(Base64.decode(googleMapsAPIKey.toByteArray(Charsets.UTF_8), 0))
                myPreferences.googleMapsApiKey = String(nBytes, Charsets.UTF_8)
            }

        } catch (ex: Exception) {
        }

    }

    /**
     * The pattern prints the 24-hour HH followed by the AM/PM marker. Calendar.getInstance(Locale)
     * uses the default time zone, so the output is local time.
     */
    fun getDate(time: Long): String {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis = time
        return android.text.format.DateFormat.format("dd-MM-yyyy HH:mm:ss a", cal).toString()
    }

    /**
     * The checks run in order image, video, audio, so an .mp4 path gets UPLOAD_VIDEO. Any
     * unsupported or extensionless path falls back to UPLOAD_THUMBNAIL.
     */
    fun getUploadType(mCurrentPath: String): String {
        if (isImageSupported(mCurrentPath))
            return UPLOAD_THUMBNAIL()
        else if (isVideoSupported(mCurrentPath))
            return UPLOAD_VIDEO()
        else if (isAudioSupported(mCurrentPath))
            return UPLOAD_AUDIO()

        return UPLOAD_THUMBNAIL()
    }

    /**
     * Chooses the ordinal suffix from the day of the month. Days 11 to 19 take "th", which covers
     * 11, 12 and 13; otherwise a last digit of 1, 2 or 3 gives "st", "nd" or "rd", and anything
     * else gives "th". For example, day 22 renders like "Apr 22nd of <weekday> 14:05". The
     * argument must be non-null.
     */
    fun getFormattedDate(milliseconds: Long?): String {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis = milliseconds!!

        val date = cal.get(Calendar.DAY_OF_MONTH)
        return when {
            date in 11..19 -> {
                SimpleDateFormat("MMM d'th' 'of' EEEE HH:mm").format(Date(milliseconds))
            }
            date % 10 == 1 -> {
                SimpleDateFormat("MMM d'st' 'of' EEEE HH:mm").format(Date(milliseconds))
            }
            date % 10 == 2 -> {
                SimpleDateFormat("MMM d'nd' 'of' EEEE HH:mm").format(Date(milliseconds))
            }
            date % 10 == 3 -> {
                SimpleDateFormat("MMM d'rd' 'of' EEEE HH:mm").format(Date(milliseconds))

            }
            else -> {
                SimpleDateFormat("MMM d'th' 'of' EEEE HH:mm").format(Date(milliseconds))
            }
        }
    }

    /**
     * Returns true only when a Geocoder backend exists, the GPS provider is on, and both the
     * notification and tracking preferences are enabled.
     */
    fun isLocationEnabled(applicationContext: Context): Boolean {
        val myPreferences = MyPreferences.instance(applicationContext)
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        return Geocoder.isPresent() && isGPSEnabled && myPreferences.notificationStatus && myPreferences.enableTracking
    }

    /**
     * Starts by assuming the app is in the background. Above API 20 it clears that flag if any
     * foreground-importance process lists this package; on older versions it checks whether the
     * top task's top activity belongs to this package.
     */
    fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            if (runningProcesses != null) {
                for (processInfo in runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (activeProcess in processInfo.pkgList) {
                            if (activeProcess == context.packageName) {
                                isInBackground = false
                            }
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo.get(0).topActivity
            if (componentInfo.packageName == context.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }
}
