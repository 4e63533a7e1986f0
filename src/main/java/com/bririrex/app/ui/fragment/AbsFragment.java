package com.bririrex.app.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the plug-in's pages (the tabs of the album and playback screens).
 */
public abstract class AbsFragment extends Fragment {

    public AbsFragment() {
        super();
    }
}
