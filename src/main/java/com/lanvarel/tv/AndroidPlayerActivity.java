/*
 * Plays the address from the "url" extra in a VideoView that is built in code and fills the
 * screen, with a MediaController for playback controls. The screen title comes from the "title"
 * extra. The optional "userAgent" and "playerReferer" extras become HTTP request headers for the
 * stream.
 */
package com.lanvarel.tv;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app player: plays the "url" extra in a VideoView with the player user agent and referer.
 */
public class AndroidPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        VideoView videoView = new VideoView(this);
        setContentView(videoView);

        Map<String, String> headers = new HashMap<>();
        String userAgent = getIntent().getStringExtra("userAgent");
        String referer = getIntent().getStringExtra("playerReferer");
        // A header is added only for a non-null, non-empty extra; otherwise the header is left out
        // and the media player's own default applies.
        if (userAgent != null && !userAgent.isEmpty())
            headers.put("User-Agent", userAgent);
        if (referer != null && !referer.isEmpty())
            headers.put("Referer", referer);

        videoView.setMediaController(new MediaController(this));
        // The header map goes with the URI, so the media player's HTTP requests for the stream
        // carry the same User-Agent and Referer.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")), headers);
        videoView.start();
    }
}
