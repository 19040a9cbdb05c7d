/*
 * Gson fills the "text" and "value" keys of a JSON object here, and leaves null for any key that
 * is absent.
 */
package com.cyvazo.capture.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Distance {

    @SerializedName("text")
    @Expose
    var text: String? = null
    @SerializedName("value")
    @Expose
    var value: Int? = null

}
