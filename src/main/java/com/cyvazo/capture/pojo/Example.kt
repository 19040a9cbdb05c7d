/*
 * Top-level Gson target whose "routes" list stays empty when that key is absent.
 */
package com.cyvazo.capture.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Example {

    @SerializedName("routes")
    @Expose
    var routes: List<Route> = ArrayList()

}
