package com.cyvazo.capture.utils

import com.cyvazo.capture.TestServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CommonApiConfig's request helpers against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CommonApiConfigServerTest {

    @Before
    fun server() {
        TestServer.fresh()
    }

    private fun login(password: String) = JSONObject(CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.userAuth,
            CommonApiConfig.requestBody.addFormDataPart("loginId", "demo").addFormDataPart("password", password)
                    .addFormDataPart("userType", "USER").addFormDataPart("deviceId", "d1").addFormDataPart("device", "AND")
                    .addFormDataPart("loginType", "CAPTURE").build()))

    private fun myVideos(token: String) = JSONObject(CommonApiConfig.getResFromUrlOkHttpGetHeader(
            CommonApiConfig.getMyBroadCast() + "VIDEO&pageNumber=1&size=10", token)).getJSONObject("data").getJSONArray("broadcasts")

    @Test
    fun loginThenBroadcastRoundTrip() {
        val token = login("demo1234").getJSONObject("data").getJSONObject("sessionDetails").getString("session_id")
        CommonApiConfig.getInstance(token, true)
        val started = JSONObject(CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.startBroadCast(),
                CommonApiConfig.requestBody.addFormDataPart("title", "Quay fire").addFormDataPart("videoType", "VIDEO")
                        .addFormDataPart("isAlive", "true").build()))
        val id = started.getJSONObject("data").getString("id")
        val live = CommonApiConfig.getParseMyBroadCastData(myVideos(token).getJSONObject(0))
        assertEquals(listOf("Quay fire", id, "true"), listOf(live.title, live.broadcast_id, live.isLive.toString()))

        val stopped = JSONObject(CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.stopBroadCast(),
                CommonApiConfig.requestBody.addFormDataPart("id", id).build()))
        assertEquals("1", stopped.getJSONObject("summary").getString("id"))
        assertEquals(false, CommonApiConfig.getParseMyBroadCastData(myVideos(token).getJSONObject(0)).isLive)
    }

    @Test
    fun wrongPasswordAndUnknownSession() {
        assertTrue(login("wrong-pass").getJSONObject("summary").getString("description").startsWith("Password"))
        val answer = JSONObject(CommonApiConfig.getResFromUrlOkHttpGetHeader(CommonApiConfig.getRtMpUrl(), "no-such-token"))
        assertEquals("10", answer.getJSONObject("summary").getString("id"))
    }
}
