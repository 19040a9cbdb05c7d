/*
 * Creates one player in onCreate, and only when the intent carries a URI. The player reads through
 * an extractor source built on the application's data source factory and starts at once. onDestroy
 * releases it. The text extras are shown as given.
 */
package com.cyvazo.capture.exoplayer

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.cyvazo.capture.R
import com.cyvazo.capture.activity.CaptureApplication
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

/**
 * Plays the audio or video at the intent's data URI and shows its title, description, resolution
 * and bitrate extras.
 */
class ExoPlayerActivity : AppCompatActivity() {

    /**
     * Null when the intent has no URI, and again once onDestroy has released it.
     */
    var player: SimpleExoPlayer? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_exo_player)

        findViewById<TextView>(R.id.textView_player_title).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.textView_player_description).text = intent.getStringExtra("description")
        // A missing extra is joined as the text "null", e.g. "Resolution: null".
        findViewById<TextView>(R.id.textView_player_resolution).text = "Resolution: " + intent.getStringExtra("resolution")
        findViewById<TextView>(R.id.textView_player_bitrate).text = "Bitrate: " + intent.getStringExtra("bitrate")

        val uri = intent.data
        if (uri != null) {
            val dataSourceFactory = (application as CaptureApplication).buildDataSourceFactory(DefaultBandwidthMeter())
            player = ExoPlayerFactory.newSimpleInstance(this)
            // The media source must be prepared before playWhenReady; playback then starts as soon
            // as enough is buffered.
            player!!.prepare(ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri))
            player!!.playWhenReady = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing first and then nulling means a repeated onDestroy call finds no player to
        // release.
        player?.release()
        player = null
    }
}
