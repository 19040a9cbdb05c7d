package com.cyvazo.capture.bean

import android.graphics.drawable.Drawable

/**
 * Every string defaults to empty and every time to 0, so only imageDrawable can be null.
 */
class VideoBean() {
    var userId: String = ""
    var streamName: String = ""
    var profileImage: String = ""
    var description: String = ""
    var title: String = ""
    var imagePath: String = ""
    var broadcast_id: String = ""
    var videoType: String = ""
    var socialUserIdEnterPriseVideo: String = ""
    var eventId: String = ""
    var city: String = ""
    var countryName: String = ""
    var playBackURL: String = ""
    var resolution: String = ""
    var bitrate: String = ""
    var livePostsCount: String = ""
    var countryCode: String = ""

    /**
     * The custom accessors just store and return the backing field.
     */
    var imageDrawable: Drawable? = null
        get() = field
        set(value) {
            field = value
        }

    var startTime: Long = 0L
    var endTime: Long = 0L
    var updatedTime: Long = 0L

    var isLive = false

}
