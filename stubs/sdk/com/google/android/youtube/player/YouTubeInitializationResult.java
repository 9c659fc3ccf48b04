// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could not be
// initialized (the stand-in player always initializes).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
