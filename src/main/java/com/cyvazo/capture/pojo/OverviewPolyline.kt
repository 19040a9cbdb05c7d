/*
 * Keeps the "points" string that Gson reads, or null if that key is missing.
 */
package com.cyvazo.capture.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OverviewPolyline {

    @SerializedName("points")
    @Expose
    var points: String? = null

}
