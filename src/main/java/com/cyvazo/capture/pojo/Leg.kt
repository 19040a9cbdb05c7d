/*
 * Holds one leg's distance and duration objects as Gson parses them, each null when missing.
 */
package com.cyvazo.capture.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Leg {

    @SerializedName("distance")
    @Expose
    var distance: Distance? = null
    @SerializedName("duration")
    @Expose
    var duration: Duration? = null

}
