/*
 * One parsed route: Gson fills its overview polyline and its list of legs, and the legs list
 * defaults to empty.
 */
package com.cyvazo.capture.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Route {

    @SerializedName("overview_polyline")
    @Expose
    var overviewPolyline: OverviewPolyline? = null
    @SerializedName("legs")
    @Expose
    var legs: List<Leg> = ArrayList()

}
