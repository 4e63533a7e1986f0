package com.bririrex.app.ui.fragment;

/**
 * Page of the camera's loop-recording videos: an AlbumListDisplay in playback mode (arguments
 * file_list_key = the device album, play_back_list = true), listing the playback files of the
 * connected camera for download.
 */
public class PlaybackVideoFragment extends AlbumListDisplayFragment {

    public PlaybackVideoFragment() {
        super();
    }
}
