// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerView.
// YouTube can't be reached from here: initialize() hands over a player that records what it is
// given (the cued videos and the full-screen state) and plays nothing.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new RecordingPlayer(), false);
    }

    /**
     * The player handed to onInitializationSuccess; its fields show what the app gave it.
     */
    public static class RecordingPlayer implements YouTubePlayer {

        public final List<String> cuedVideoIds = new ArrayList<String>();
        public boolean fullscreen;
        private OnFullscreenListener mFullscreenListener;

        @Override
        public void cueVideos(List<String> videoIds) {
            cuedVideoIds.clear();
            cuedVideoIds.addAll(videoIds);
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (mFullscreenListener != null) {
                    mFullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mFullscreenListener = listener;
        }
    }
}
