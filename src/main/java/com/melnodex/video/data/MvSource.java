package com.melnodex.video.data;

/**
 * Where the played MVs come from.
 */
public enum MvSource {
    /**
     * The only value, so every caller passes this one.
     */
    Melnodex
}
