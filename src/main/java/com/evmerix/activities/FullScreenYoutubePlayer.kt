/*
 * Plays one YouTube video in a bare activity. onCreate hides the action bar, reads the "videoID"
 * extra, ties the player view to this activity's lifecycle, and registers two listeners: one
 * starts the video from the beginning once the player is ready, the other closes the screen when
 * full screen is entered.
 */
package com.evmerix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evmerix.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class FullScreenYoutubePlayer : AppCompatActivity() {

    private fun setTitleView() {
        // The bar is hidden only when it exists and is showing.
        if (supportActionBar != null && supportActionBar!!.isShowing) {
            supportActionBar!!.hide()
        }
    }

    var player: YouTubePlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_youtube_player)
        setTitleView()

        val videoId = intent.getStringExtra("videoID")

        val youTubePlayerView = findViewById<YouTubePlayerView>(R.id.youtube_player_view)
        lifecycle.addObserver(youTubePlayerView)

        youTubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                youTubePlayer.loadVideo(videoId, 0f)
                // player is assigned only here, so if full screen is entered before onReady, the
                // pause below does nothing.
                player = youTubePlayer
                youTubePlayer.play()
            }
        })

        // Entering full screen pauses playback, releases the view and then finishes the activity,
        // in that order; leaving full screen does nothing.
        youTubePlayerView.addFullScreenListener(object : YouTubePlayerFullScreenListener { override fun onYouTubePlayerEnterFullScreen() {
            player?.pause()
            youTubePlayerView.release()
            finish()
        } override fun onYouTubePlayerExitFullScreen() {} })
    }
}
