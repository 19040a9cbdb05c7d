/*
 * Declares a Retrofit call to a directions endpoint that sends key, units, origin, destination and
 * mode as query parameters and parses the response into Example.
 */
package com.cyvazo.capture.utils

import com.cyvazo.capture.pojo.Example

import retrofit.Call
import retrofit.http.GET
import retrofit.http.Query

interface RetrofitMaps {

    @GET(value = "api/directions/json?")
    fun getDistanceDuration(@Query("key") apikey: String, @Query("units") units: String, @Query("origin") origin: String, @Query("destination") destination: String, @Query("mode") mode: String):
            Call<Example>
}
