/*
 * Plain mutable holder of one video entry's strings, timestamps, live flag and optional drawable.
 * It does no parsing or parceling, and only imageDrawable can be null.
 */
package com.cyvazo.capture.bean

import android.graphics.drawable.Drawable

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

    var imageDrawable: Drawable? = null

    var startTime: Long = 0L
    var endTime: Long = 0L
    var updatedTime: Long = 0L

    var isLive = false

}
