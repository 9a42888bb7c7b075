/*
 * Controller states that MvViewController maps to loading, completed and error displays.
 */
package com.melnodex.video.control.model;

public enum PlayState {
    PREPAREING,
    BUFFERING,
    PLAYING,
    COMPLETED,
    ERROR
}
