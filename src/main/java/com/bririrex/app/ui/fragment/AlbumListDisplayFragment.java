package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririrex.app.ui.activity.LocalAlbumActivity;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;

/**
 * Page that shows one file list in an AlbumListDisplay. <br> <br>
 * The arguments are the list's keys (file_list_key, is_from_local_album, is_from_live,
 * is_urgent_event, is_snapshot_event, play_back_list) plus EMPTY_TEXT / EMPTY_IMAGE for the empty
 * list. On the local album screen the auto-download progress goes to the screen's overlay.
 */
public class AlbumListDisplayFragment extends AbsFragment {
    public static final String EMPTY_TEXT = "EMPTY_TEXT";
    public static final String EMPTY_IMAGE = "EMPTY_IMAGE";

    private AlbumListDisplay display;

    public AlbumListDisplayFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen is the display's context: its dialogs are shown on it
        display = new AlbumListDisplay(getActivity());
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        display.init(new Intent().putExtras(args));
        // init builds the views and sets the default empty state, so these come after it
        if (args.getString(EMPTY_TEXT) != null) {
            display.setEmptyText(args.getString(EMPTY_TEXT));
        }
        if (args.containsKey(EMPTY_IMAGE)) {
            display.setEmptyImage(args.getInt(EMPTY_IMAGE));
        }
        display.setAutoDownloadListener(new AlbumListDisplay.OnAutoDownloadListener() {
            @Override
            public void autoDownloadProgress(int progress, boolean isUrgent) {
                if (getActivity() instanceof LocalAlbumActivity) {
                    ((LocalAlbumActivity) getActivity()).updateAutoProgress(progress, isUrgent);
                }
            }

            @Override
            public void getAutoDownloadState(boolean isDownloading) {
                if (getActivity() instanceof LocalAlbumActivity) {
                    ((LocalAlbumActivity) getActivity()).updateAutoDownloadLayout(isDownloading);
                }
            }
        });
        return display;
    }

    public boolean isSelectMode() {
        return display != null && display.isSelectMode();
    }

    public void exitSelectMode() {
        if (display != null) {
            display.exitSelectMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (display != null) {
            display.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (display != null) {
            display.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (display != null) {
            display.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (display != null) {
            display.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (display != null) {
            display.onDestroy();
            display = null;
        }
        super.onDestroyView();
    }
}
